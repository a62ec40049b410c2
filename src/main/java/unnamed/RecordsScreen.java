/*
 * Shows the five best scores of one level as rows of digit sprites over a filled background. step
 * loads the records, turns each score into glyph bytes and then loops on timed frames, advancing a
 * reveal counter until softKey -7 or FIRE arrives, and returns null. paint draws nothing until
 * step has set active. During the reveal it draws only rows below revealCount; after it, all five.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class RecordsScreen extends GameMain
{
  /**
   * Five glyph rows from toDigitGlyphs: byte 0 is the entry count and the rest are sprite 8
   * frames.
   */
  private byte[][] rows;
  private int level;
  /**
   * Cycles 0 to 19 in step.
   */
  private int frame;
  private boolean revealing;
  private int revealCount;
  /**
   * Keeps paint from drawing before step has loaded rows.
   */
  private boolean active = false;

  public RecordsScreen(int level)
  {
    this.level = level;
    this.frame = 0;
  }

  private void drawRow(Graphics g, int index)
  {
    // Row number followed by a separator.
    GameAssets.sprites[8]
            .drawSprite(
                    g, index + 1, GameAssets.originX + 72, GameAssets.originY + 90 + 24 * index);
    GameAssets.sprites[8].drawSprite(g, 13, GameAssets.originX + 72 + 12,
            GameAssets.originY + 90 + 24 * index);
    // The row's first byte is the entry count; entries are drawn right to left.
    for (int n = 0; n < rows[index][0]; n++)
    {
      GameAssets.sprites[8].drawSprite(g, rows[index][n + 1],
              GameAssets.originX + 192 - 12 * (n + 1), GameAssets.originY + 90 + 24 * index);
    }
  }

  public final void paint(Graphics g)
  {
    if (!active) {
      return;
    }
    GameAssets.fillRect(g, 16447443, GameAssets.originX, GameAssets.originY, 264, 264);
    GameAssets.drawFrame(g, true, false, true);

    GameAssets.sprites[23].drawSprite(g, 4, GameAssets.originX + 96, GameAssets.originY + 216);
    GameAssets.sprites[8].drawSprite(g, 15, GameAssets.originX + 84, GameAssets.originY + 54);

    setClipToScreen(g);
    for (int i = 0; i < 5; i++) {
      // During the reveal a row shows only while revealCount is under 5 and above the row's index.
      if (!revealing || revealCount < 5 && i < revealCount) {
        drawRow(g, i);
      }
    }
  }

  private void startAnimation(int index)
  {
    // Empties the left label and sets the right one to texts[51].
    setCommandLabels("", GameAssets.texts[51]);
    revealCount = 0;
    revealing = true;

  }

  public final GameMain step() throws Exception
  {
    active = true;
    frame = 0;
    startAnimation(1);

    GameAssets.loadRecords(level);
    rows = new byte[5][9];
    for (int i = 0; i < 5; i++) {
      // Each score becomes up to 9 glyphs; false is passed through to toDigitGlyphs.
      rows[i] = GameAssets.toDigitGlyphs(GameAssets.bestScores[i], 9, false);
    }

    // Drops earlier key input, so a key pressed before this screen does not end it at once.
    GameMain.clearKeyInput();
    // Loops until softKey -7 or navAction FIRE arrives, then returns null.
    while ((softKey != -7) && (navAction != Canvas.FIRE)) {
      // Waits less per frame while revealing than after.
      GameMain.waitFrame(revealing ? 100 : 150);
      frame = ++frame % 20;
      if (revealing) {
        revealCount += 1;
        // The reveal ends after ten frames.
        if (revealCount == 10) {
          revealing = false;
        }
      }
    }
    return null;
  }
}
