/*
 * Shows a page of wrapped text in a frame. The constructor, or setContent, picks and wraps the
 * text; step sets the soft-key labels, then waits frame by frame and passes input to handleInput
 * until the page is finished. paint draws nothing until step has started, then draws the
 * background, frame, optional icon, bottom sprites and the visible lines with scroll arrows.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class TextScreen
        extends GameMain
{
    /**
     * Set to 1 by handleInput to end the loop in step.
     */
    private volatile int finished;
    /**
     * Index of the top visible line; it moves a whole page at a time.
     */
    public int firstLine;
    public int lineHeight;
    public int linesPerPage;
    private String[] lines;
    private boolean ready;
    private int pageType;
    private int iconIndex;
    private int alignment;
    private int boxWidth;
    private int boxHeight;

    public TextScreen(int type)
    {
        this.ready = false;
        this.iconIndex = -1;
        this.lineHeight = getFontHeight(true);
        // Integer division: a 16-pixel font gives 9 lines per page.
        this.linesPerPage = 144 / this.lineHeight;
        this.pageType = type;
        int textIndex = -1;
        // Types 0 to 4 and 17 are left-aligned with an icon, and 17 shares its text and icon with
        // 2. Types 5 and 6 are centred with no icon; any other type leaves lines null.
        switch (this.pageType)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 17:
                this.alignment = 0;
                switch (this.pageType)
                {
                    case 0:
                        textIndex = 1;
                        this.iconIndex = 19;
                        break;
                    case 1:
                        textIndex = 2;
                        this.iconIndex = 0;
                        break;
                    case 2:
                    case 17:
                        textIndex = 3;
                        this.iconIndex = 1;
                        break;
                    case 3:
                        textIndex = 4;
                        this.iconIndex = 20;
                        break;
                    case 4:
                        textIndex = 5;
                        this.iconIndex = 21;
                }
                break;
            case 5:
                textIndex = 6;
                this.alignment = 1;
                break;
            case 6:
                textIndex = 7;
                this.alignment = 1;
        }
        if (textIndex != -1)
        {
            this.boxWidth = 192;
            this.boxHeight = 144;
            // The lines are wrapped 18 pixels narrower than the box.
            this.lines = GameMain.wrapText(GameAssets.texts[textIndex], this.boxWidth - 18);
        }
    }

    /**
     * Boxes are 12 pixels per column and row, and the text is wrapped 36 pixels narrower, so 16
     * columns give 192 and then 156 pixels; pageType and iconIndex stay as they were.
     */
    public final void setContent(String text, int columns, int rows, int align)
    {
        this.alignment = align;
        this.boxWidth = 12 * columns;
        this.boxHeight = 12 * rows;
        this.layoutLines(text);
    }

    private void layoutLines(String text)
    {
        this.lines = GameMain.wrapText(text, this.boxWidth - 18 - 18);
    }

    public final void paint(Graphics g)
    {
        if (!this.ready)
            return;
        // Fills a 264-pixel square at the origin before the frame and sprites are drawn over it.
        GameAssets.fillRect(g, 16447443, GameAssets.originX, GameAssets.originY, 264, 264);

        GameAssets.drawFrame(g, false, true, true);
        if (this.iconIndex != -1)
            GameAssets.sprites[39].drawSprite(g, this.iconIndex, GameAssets.originX + 84, GameAssets.originY + 24);
        if (this.pageType != 17)
        {
            GameAssets.sprites[23].drawSprite(g, 3, GameAssets.originX + 60, GameAssets.originY + 216);
            GameAssets.sprites[23].drawSprite(g, 4, GameAssets.originX + 132, GameAssets.originY + 216);
        }
        drawLines(g, this.lines);
    }

    private void drawLines(Graphics g, String[] textLines)
    {
        GameMain.setClipToScreen(g);
        GameMain.setColorValue(g, 0);
        for (int i = 0; i < this.linesPerPage; i++)
            if (this.firstLine + i < textLines.length)
            {
                // Centred lines use (screenWidth - lineWidth) / 2, so a 100-pixel line on a
                // 240-pixel screen starts at x = 70.
                GameMain.drawText(g, textLines[this.firstLine + i], this.alignment == 0 ? GameAssets.originX + 48 : (GameMain.getScreenWidth()- GameMain.stringWidth(GameMain.getDefaultFont(), textLines[this.firstLine + i])) / 2, GameAssets.originY + 60 + i * this.lineHeight);
            }
        // Type 6 has no arrows; the up arrow shows when the page is not at the top, and the down
        // arrow when lines follow this page.
        if (this.pageType != 6)
        {
            if (this.firstLine != 0)
                GameAssets.sprites[2].drawSprite(g, 4, GameAssets.originX + 228, GameAssets.originY + 54);
            if (this.firstLine + this.linesPerPage < this.lines.length) {
                GameAssets.sprites[2].drawSprite(g, 5, GameAssets.originX + 228, GameAssets.originY + 198);
            }
        }
    }

    private void handleInput()
    {
        // The closing soft key is -7, except for type 17, where it is -6; any other input scrolls
        // or, on FIRE, finishes the page.
        if ((this.pageType == 17 || GameMain.softKey != -7) && (this.pageType != 17 || GameMain.softKey != -6))
        {
            switch (GameMain.navAction)
            {
                case Canvas.UP:
                case Canvas.LEFT:
                    // With 9 lines per page, the page starts go 18, 9, 0, and any start of 9 or
                    // less goes back to 0.
                    this.firstLine = this.firstLine > this.linesPerPage ? this.firstLine - this.linesPerPage : 0;
                    break;
                case Canvas.RIGHT:
                case Canvas.DOWN:
                    // It moves only when a line exists past the current start plus a page: with 20
                    // lines, it goes 0, 9, 18 and then stays at 18.
                    this.firstLine = this.firstLine + this.linesPerPage < this.lines.length ? this.firstLine + this.linesPerPage : this.firstLine;
                    break;
                case Canvas.FIRE:
                    this.finished = 1;
                    break;
            }
        }
        else
            this.finished = 1;
        // Input is cleared after each event, so each key press acts once.
        GameMain.clearKeyInput();
    }

    public final GameMain step()
            throws Exception
    {
        // Type 6 gets no labels and ends on any key; type 17 labels the left soft key and clears
        // the right, and the other types do the reverse.
        if (this.pageType != 6)
            if (this.pageType == 17)
                super.setCommandLabels(GameAssets.texts[56], "");
            else
                super.setCommandLabels("", GameAssets.texts[51]);
        this.ready = true;
        // Resetting these on each call makes a reused screen start again at the top.
        this.firstLine = 0;
        this.finished = 0;
        while (this.finished != 1)
        {
            GameMain.waitFrame(150L);
            if (GameMain.navAction != 0 || GameMain.softKey != 0)
            {
                if (this.pageType == 6)
                    break;
                this.handleInput();
            }
        }
        // Always returns null, so the screen chain that ran this page ends here.
        return null;
    }
}
