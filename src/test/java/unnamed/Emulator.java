package unnamed;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** Boots the MIDlet in MicroEmulator's headless mode and presses keys on its canvas. */
final class Emulator
{
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;

    static void boot()
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.Joymaster"});
    }

    /** Waits up to ten seconds for the current screen to be of the given class. */
    static <T extends GameMain> T await(Class<T> screen)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!screen.isInstance(GameMain.currentScreen))
        {
            if (System.currentTimeMillis() > end)
            {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
                {
                    System.err.println(t.getKey());
                    for (StackTraceElement e : t.getValue())
                        System.err.println("    " + e);
                }
                throw new AssertionError("expected " + screen.getSimpleName() + " but the screen is " + GameMain.currentScreen);
            }
            GameMain.sleepMillis(20);
        }
        return screen.cast(GameMain.currentScreen);
    }

    /** Presses a game action key through the canvas's own key handling and waits until it is taken. */
    static void press(int action)
    {
        key(GameMain.canvas.getKeyCode(action));
    }

    /** Presses a key and waits until the screen it was pressed on has given way to another. */
    static GameMain next(int action)
    {
        GameMain before = GameMain.currentScreen;
        press(action);
        long end = System.currentTimeMillis() + 10000;
        while (GameMain.currentScreen == before && System.currentTimeMillis() < end)
            GameMain.sleepMillis(20);
        return GameMain.currentScreen;
    }

    static void key(int keyCode)
    {
        ((GameView) GameMain.canvas).keyPressed(keyCode);
        ((GameView) GameMain.canvas).keyReleased(keyCode);
        settle();
    }

    /** The left (-6) or right (-7) soft key, as its command on the canvas. */
    static void soft(int keyCode)
    {
        GameMain.currentScreen.commandAction(keyCode == -6 ? GameMain.leftCommand : GameMain.rightCommand, GameMain.canvas);
        settle();
    }

    static void settle()
    {
        long end = System.currentTimeMillis() + 3000;
        while ((GameMain.softKey != 0 || GameMain.navAction != 0) && System.currentTimeMillis() < end)
            GameMain.sleepMillis(10);
        GameMain.sleepMillis(300);
    }
}
