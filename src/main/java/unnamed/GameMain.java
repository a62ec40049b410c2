/*
 * Runs a MIDlet's screens. Static fields hold the shared display, canvas, screen size, current
 * screen, soft-key input and run state, and each instance is a screen whose step() runs its own
 * loop and returns the next screen, or null. init must be called first; the first startScreen call
 * then starts run() on a new thread. run() chains screens through refreshCommands and step until
 * state is 0 or a step returns null, then calls destroyApp. Screens call waitFrame once per frame
 * to repaint, keep pace, wait out suspension and apply resizes, and they poll softKey and
 * navAction, which commandAction fills.
 */
package unnamed;

import au.Authorize;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameMain
        implements Runnable, CommandListener
{
    /**
     * Set to true when the app exits after an error or a platform request, so that destroyApp
     * skips its own closing message.
     */
    public static boolean quit = false;
    public static Font defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * End time of the previous waitFrame call, so each frame sleeps only for the part of its
     * budget not yet used.
     */
    private static volatile long lastFrameTime;
    public static Display display;
    public static MIDlet midlet;
    public static Canvas canvas;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * requestResize writes pendingWidth, pendingHeight and resizePending, and waitFrame applies
     * them, so the screen size changes only between frames.
     */
    public static int pendingWidth;
    public static int pendingHeight;
    public static boolean resizePending;
    /**
     * The screen whose commands are on the canvas and whose onShow and onResize are called; while
     * it equals defaultScreen, no screen loop has started yet.
     */
    public static GameMain currentScreen;
    public static GameMain defaultScreen;
    /**
     * 0 ends waitFrame and every screen loop, run() sets 1, and 2 holds waitFrame in a sleep loop
     * until the value changes.
     */
    public static volatile int state;
    /**
     * The one command pair on the shared canvas, used by all screens; refreshCommands replaces
     * both at once.
     */
    public static Command leftCommand;
    public static Command rightCommand;
    /**
     * The soft-key labels for this screen; null is shown as a single space.
     */
    public String leftLabel;
    public String rightLabel;
    public GameMain parentScreen;
    public int tag;
    /** Colour that GameView clears the canvas with before painting this screen; -1 means no clear. */
    public int backgroundColor;
    /**
     * The last input, where 0 means none: commandAction sets it, screens poll it, and
     * clearKeyInput resets it.
     */
    public static volatile int softKey = 0;
    public static volatile int navAction = 0;
    private static Random random = new Random(System.currentTimeMillis());
    /**
     * Set by commandAction for any command, including a dialog's OK; showDialog waits on it.
     */
    private static volatile boolean dialogDismissed;

    public static void setKeyInput(int keyCode, int action)
    {
        softKey = keyCode;
        navAction = action;
    }

    public static void clearKeyInput()
    {
        softKey = 0;
        navAction = 0;
    }

    public void onShow() {}

    /**
     * Only stores the new size; the next waitFrame copies it into screenWidth/screenHeight and
     * calls onResize on the current screen.
     */
    public static void requestResize(int width, int height)
    {
        pendingWidth = width;
        pendingHeight = height;
        resizePending = true;
    }

    public void onResize() {}

    public void paint(Graphics g) {}

    public GameMain step()
            throws Exception
    {
        return null;
    }

    public static int getScreenWidth()
    {
        return screenWidth;
    }

    public static int getScreenHeight()
    {
        return screenHeight;
    }

    /**
     * setCurrent may take effect later, so this polls every 100 ms until the display reports scr
     * as current.
     */
    public static void showBlocking(Displayable scr)
    {
        display.setCurrent(scr);
        while (display.getCurrent() != scr)
            sleepMillis(100L);
    }

    public static void showMessage(String text)
    {
        showDialog("訊息", text, "確定", null);
    }

    /**
     * Without onOk, the form gets an OK command handled by defaultScreen and this blocks until a
     * command sets dialogDismissed; with onOk, no command is added and onOk runs while the form is
     * shown. Both paths then bring back the displayable that was current on entry.
     */
    public static void showDialog(String title, String text, String okLabel, Runnable onOk)
    {
        Displayable current = display.getCurrent();
        sleepMillis(200L);
        Form form = new Form(title);
        form.append(text);
        if (onOk == null)
        {
            form.addCommand(new Command(okLabel, Command.OK, 1));
            form.setCommandListener(defaultScreen);
            showBlocking(form);
            dialogDismissed = false;
            while (!dialogDismissed)
                sleepMillis(200L);
        }
        else
        {
            showBlocking(form);
            onOk.run();
        }
        showBlocking(current);
    }

    public static void init(MIDlet app)
    {
        display = Display.getDisplay(app);
        midlet = app;
        canvas = new GameView();
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        currentScreen = defaultScreen = new GameMain();
    }

    public static int getState()
    {
        return state;
    }

    /**
     * onShow is called on every change, and entering state 2 also marks SpinnerScreen's first
     * frame.
     */
    public static void setState(int newState)
    {
        state = newState;
        currentScreen.onShow();
        if (newState == 2)
            SpinnerScreen.setFirstFrame(true);
    }

    /**
     * An interrupt ends the sleep early and is ignored.
     */
    public static void sleepMillis(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex)
        {
        }
    }
    /** Called once per frame; repaints, pauses, pumps the state machine. Returns false when stopped. */
    public static boolean waitFrame(long frameMillis)
    {
        // Returning false tells the caller's frame loop that the app is stopping.
        if (state == 0) return false;
        // Clearing input after the wait drops any key pressed while suspended.
        if (state == 2)
        {
            // Suspended: stop the current player while waiting, restart it
            // afterwards when its loop count was 0.
            MidiPlayer player = MidiPlayer.current;
            // With no player, loopCount defaults to 1, so nothing is restarted after the wait.
            int loopCount = player == null ? 1 : player.loopCount;
            MidiPlayer.stopCurrent();
            while (state == 2)
                sleepMillis(150L);
            clearKeyInput();
            if (player != null && loopCount == 0)
                try
                {
                    player.play(0);
                }
                catch (Exception _ex)
                {
                }
        }
        if (resizePending)
        {
            screenWidth = pendingWidth;
            screenHeight = pendingHeight;
            resizePending = false;
            currentScreen.onResize();
        }
        repaintCanvas();
        Thread.yield();
        // For example, with frameMillis 150 and 40 ms since the last frame, it sleeps 110 ms; when
        // a frame has already taken 150 ms or more, it does not sleep.
        long remaining;
        if ((remaining = frameMillis - (System.currentTimeMillis() - lastFrameTime)) > 0L)
            sleepMillis(remaining);
        // The time is taken after the sleep, so the next frame is measured from this point.
        lastFrameTime = System.currentTimeMillis();
        return true;
    }

    /**
     * The translation is undone so the clip covers the whole screen whatever the origin; the width
     * comes from screenWidth but the height from the canvas.
     */
    public static void setClipToScreen(Graphics g)
    {
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), screenWidth, canvas.getHeight());
    }

    /**
     * serviceRepaints blocks until paint has run, so the frame is drawn before waitFrame sleeps.
     */
    public static void repaintCanvas()
    {
        canvas.repaint();
        canvas.serviceRepaints();
    }

    public static Displayable getCanvas()
    {
        return canvas;
    }

    /**
     * Set the left/right soft-key labels for the active screen. Pass
     * null to leave a label unchanged; an empty string clears it
     * (the command is then shown blank).
     */
    public final void setCommandLabels(String left, String right)
    {
        if (left != null)
            leftLabel = left.length() == 0 ? null : left;
        if (right != null)
            rightLabel = right.length() == 0 ? null : right;
        // Only the active screen pushes its labels to the canvas; any other screen keeps them for
        // its next refreshCommands.
        if (currentScreen == this)
            refreshCommands();
    }

    /** Install the left/right softkey labels onto the shared canvas. */
    public final void refreshCommands()
    {
        // Input is cleared on every call, so a key pressed for the screen before does not reach
        // this one.
        clearKeyInput();
        // Both commands are rebuilt when either label differs. A null label is shown as " ", which
        // never equals null, so a screen with a null label rebuilds them on every call.
        if ((leftCommand == null ? leftLabel != null : !leftCommand.getLabel().equals(leftLabel)) ||
                (rightCommand == null ? rightLabel != null : !rightCommand.getLabel().equals(rightLabel)))
        {
            // The null check is for MicroEmulator, whose removeCommand fails on null.
            if (leftCommand != null)
            {
                canvas.removeCommand(leftCommand);
                canvas.removeCommand(rightCommand);
            }
            leftCommand = null;
            rightCommand = null;
            // Priorities 1 and 2 keep the left command before the right one.
            canvas.addCommand(leftCommand = new Command(leftLabel == null ? " " : leftLabel, Command.SCREEN, 1));
            canvas.addCommand(rightCommand = new Command(rightLabel == null ? " " : rightLabel, Command.SCREEN, 2));
            // The listener is the active screen, but commandAction only touches static state, so
            // any screen gives the same result.
            canvas.setCommandListener(this);
        }
        // This brings the canvas back if a dialog or another displayable is showing.
        if (display.getCurrent() != canvas)
            showBlocking(canvas);
    }

    /**
     * The first call, made while the default screen is current, hands screen to a new thread
     * running run() and returns at once. Later calls run a nested chain on the caller's thread.
     * For example, if A's step starts B, and B.step returns C and C.step returns null, A's
     * commands are restored and A resumes.
     */
    public static void startScreen(GameMain screen)
            throws Exception
    {
        if (currentScreen == defaultScreen)
        {
            currentScreen = screen;
            (new Thread(defaultScreen)).start();
            return;
        }
        GameMain previous = currentScreen;
        do
        {
            screen.refreshCommands();
            currentScreen = screen;
            screen = screen.step();
        }
        while (state != 0 && screen != null);
        previous.refreshCommands();
        currentScreen = previous;
    }

    /**
     * This is the body of the thread that startScreen starts; destroyApp is reached after a normal
     * end and after any Throwable.
     */
    public void run()
    {
        state = 1;
        try
        {
            GameMain screen = currentScreen;
            do
            {
                screen.refreshCommands();
                currentScreen = screen;
                screen = screen.step();
            }
            while (state != 0 && screen != null);
            currentScreen = defaultScreen;
        }
        catch (Throwable ex)
        {
            // Both messages block in turn until dismissed; quit is set so destroyApp adds no
            // closing message of its own.
            showMessage("記憶體不足, 無法繼續執行程式");
            quit = true;
            showMessage("示範遊戲工作室\n客服電話：\n00-00000000\n服務時間：\nAM10:00~PM7:00");
        }
        destroyApp();
    }

    public static boolean checkLicense()
            throws Exception
    {
        // True when Authorize.checkAuthorization() returns a value of at most 9.
        return Authorize.checkAuthorization() <= 9;
    }

    public void commandAction(Command command, Displayable displayable)
    {
        // While GameView's exitRequested is set, soft keys give no input, but dialogDismissed is
        // still set below.
        if (command == leftCommand && !((GameView) canvas).exitRequested)
            setKeyInput(-6, 0);
        else if (command == rightCommand && !((GameView) canvas).exitRequested)
            setKeyInput(-7, 0);
        dialogDismissed = true;
    }

    public static void setRgbColor(Graphics g, int r, int gr, int b)
    {
        // Each part is masked to 8 bits, so (255, 128, 0) gives 0xFF8000.
        g.setColor(r << 16 & 0xFF0000 | gr << 8 & 0xFF00 | b & 0xFF);
    }

    public static void setColorValue(Graphics g, int rgb)
    {
        g.setColor(rgb);
    }

    public static Font getDefaultFont()
    {
        return defaultFont;
    }

    public static void openLink(int linkType, String message)
    {
        // A linkType other than 0 or 1 leaves url empty, and the app still exits through
        // requestAndExit.
        String url = "";
        switch (linkType)
        {
            case 0:
                url = Authorize.getValue(4);
                break;
            case 1:
                if (message == null)
                    message = "打的不過癮嗎? 快到\"範例玩家天地\", 快去下載最超值好玩的遊戲.";
                url = Authorize.getValue(2);
                break;
        }
        requestAndExit(url, message);
    }

    public static void requestAndExit(String url, String message)
    {
        if (message != null)
            showMessage(message);
        // A failed platformRequest is ignored; the app is destroyed in either case.
        try
        {
            midlet.platformRequest(url);
        }
        catch (Throwable _ex)
        {
        }
        quit = true;
        destroyApp();
    }

    public static void destroyApp()
    {
        // State 0 comes first so that waitFrame and screen loops on other threads stop; the
        // closing message shows only when quit is false and Authorize.getStatus() is 1.
        state = 0;
        MidiPlayer.stopCurrent();
        if (!quit && Authorize.getStatus() == 1)
            showMessage("打的不過癮嗎? 快到\"範例玩家天地\", 快去下載最超值好玩的遊戲.");
        midlet.notifyDestroyed();
    }

    public static void drawText(Graphics g, String s, int x, int y)
    {
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draw a 9-slice framed box: corner/edge/interior drawn from a 3x3 sprite. */
    public static void drawTiled(Graphics g, SpriteSheet ss, int x, int y, int w, int h)
    {
        int w0 = ss.widths[0], h0 = ss.heights[0];
        // Integer division drops any remainder: w = 50 with 16-pixel tiles gives 3 columns
        // covering 48 pixels.
        int cols = w / w0, rows = h / h0;
        for (int ty = 0; ty < rows; ty++)
        {
            // The row offset is 0 for the top row, 6 for the bottom and 3 for the middle; added to
            // the column index (0 left, 2 right, 1 middle), it gives frame 0 to 8 of the 3x3
            // sheet. A single row or column uses only the top or left frames.
            int row = ty == 0 ? 0 : (ty == rows - 1 ? 6 : 3);
            for (int tx = 0; tx < cols; tx++)
            {
                int xi = tx == 0 ? 0 : (tx == cols - 1 ? 2 : 1);
                ss.drawSprite(g, xi + row, x + tx * w0, y + ty * h0);
            }
        }
    }

    /**
     * Takes the absolute value of nextInt and reduces it modulo the span, giving a result from min
     * up to max - 1; max must exceed min, because equal bounds divide by zero.
     */
    public static int randomRange(int min, int max)
    {
        int value;
        if ((value = GameMain.random.nextInt()) < 0)
            value = -value;
        return min + value % (max - min);
    }

    /**
     * Swaps index 0 with a random index from 1 to length - 1, between 0 and 7 * length - 1 times,
     * so values needs at least two elements.
     */
    public static void shuffle(int[] values)
    {
        int swaps = GameMain.randomRange(0, 7 * values.length);
        while (swaps-- > 0)
        {
            int index = GameMain.randomRange(1, values.length);
            int temp = values[index];
            values[index] = values[0];
            values[0] = temp;
        }
    }

    public static int getFontHeight(boolean flag)
    {
        return defaultFont.getHeight();
    }

    public static int stringWidth(Font font, String s)
    {
        // A null font or a null or empty string measures 0.
        return font == null ? 0 : s != null && s.length() != 0 ? font.stringWidth(s) : 0;
    }

    /** Splits on a single character; empty fields are kept. */
    public static final String[] split(String s, char delim)
    {
        // Null gives null, and "" gives one empty field. "a,,b" split on ',' gives "a", "" and
        // "b", and a trailing delimiter adds a trailing empty field.
        if (s == null)
            return null;
        Vector parts = new Vector();
        int start = 0;
        while (start != -1)
        {
            int found;
            if ((found = s.indexOf(delim, start)) == -1)
            {
                parts.addElement(s.substring(start));
                start = -1;
            }
            else
            {
                parts.addElement(s.substring(start, found));
                start = found + 1;
            }
        }
        String[] result = new String[parts.size()];
        for (int i = 0; i < parts.size(); i++)
            result[i] = (String) parts.elementAt(i);
        return result;
    }

    /**
     * Splits at break characters. A segment runs up to and includes its break character, except '
     * ' and '*'. A ' ' is added back after the segment, and a '*' forces a line break. Each
     * character at 256 or above ends its own segment, so such text can wrap after any character.
     * Null gives null, and "" gives one empty line. For example, "Hi there*OK" gives "Hi there"
     * and "OK" when it fits.
     */
    public static String[] wrapText(String s, int maxWidth)
    {
        String[] result = null;
        if (s != null)
        {
            StringBuffer line = new StringBuffer();
            Vector lines = new Vector();
            int last = s.length() - 1;
            int segmentStart = 0;
            int lineWidth = 0;
            for (int i = 0; i <= last; i++)
            {
                char ch = s.charAt(i);
                if (i == last || ch >= 256 || ch == '*' || ch == '>' || ch == '<' ||
                        ch == ' ' || ch == '-' || ch == ',' || ch == '.' ||
                        ch == '?' || ch == '!' || ch == ':' || ch == ';')
                {
                    String segment = s.substring(segmentStart, i + (ch != '*' && ch != ' ' ? 1 : 0));
                    int segmentWidth;
                    // On overflow the current line, unless empty, is flushed and the segment opens
                    // the next line. A single segment wider than maxWidth is never split.
                    if ((lineWidth += (segmentWidth = GameMain.stringWidth(GameMain.getDefaultFont(), segment))) > maxWidth && line.length() > 0)
                    {
                        lineWidth = segmentWidth;
                        lines.addElement(line.toString());
                        line.setLength(0);
                    }
                    line.append(segment);
                    if (ch == ' ')
                    {
                        lineWidth += defaultFont.charWidth(' ');
                        line.append(' ');
                    }
                    if (ch == '*')
                    {
                        lineWidth = 0;
                        lines.addElement(line.toString());
                        line.setLength(0);
                    }
                    segmentStart = i + 1;
                }
            }
            // The last line is always added, so text ending in '*' gives a trailing empty line.
            lines.addElement(line.toString());
            line.setLength(0);
            int count;
            result = new String[count = lines.size()];
            for (int i = 0; i < count; i++)
                result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    public static void drawScreenGrid(Graphics g, int color)
    {
        // Step 1 draws vertical lines only, at every second pixel across the screen.
        drawGridLines(g, color, 0, 0, screenWidth, screenHeight, 1, false);
    }

    public static void drawGridLines(Graphics g, int color, int x, int y, int w, int h, int step, boolean both)
    {
        setClipToScreen(g);
        setColorValue(g, color);
        // Lines are step + 1 apart: x = 0, w = 6, step = 1 draws at 0, 2 and 4, with horizontal
        // lines added only when both is true.
        for (int lineX = x; lineX < x + w; lineX += step + 1)
            g.drawLine(lineX, y, lineX, y + h);
        if (both)
            for (int lineY = y; lineY < y + h; lineY += step + 1)
                g.drawLine(x, lineY, x + w, lineY);
    }
}
