/*
 * Draws a loading screen: six rings that grow and fade in three staggered waves above a bar of up
 * to 81 segments, plus a centered white message on black while a sheet loads. The constructor
 * fixes the number of load steps. Each update moves the bar toward steps * 81 / totalSteps,
 * blocking in 10 ms frames. load swaps in the spinner's own sprite sheet and restarts the bar for
 * the steps that remain.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpinnerScreen {
	public int totalSteps;
	public int steps;
	public int elapsed;
	public int drawnSteps;
	public int targetSteps;
	public int tick;
	public boolean finished;
	public int originX;
	public int originY;
	/**
	 * RGB start color of each ring; render scales each channel linearly toward 0 as that ring's
	 * phase nears cycleLength.
	 */
	private static final short[][] ringColors = { { 14, 114, 211 }, { 18, 49, 87 }, { 18, 49, 87 }, { 32, 86, 153 }, { 32, 86, 153 }, { 45, 121, 215 } };
	/**
	 * Over one cycle a ring grows from 10 to 10 + ringSizes pixels square, stays centered
	 * horizontally, and its top rises by ringSizesY.
	 */
	private static final byte[] ringSizes = { 78, 84, 68, 80, 76, 72 };
	private static final byte[] ringSizesY = { 66, 72, 66, 70, 68, 66 };
	public int maxElapsed;
	public int cycleLength;
	/**
	 * Rows read as {width, height, srcX, srcY}: the 168x36 sprite 0 and the 168x24 bar frame, with
	 * the 6x12 bar segment at (168, 0).
	 */
	public static final short[][] spriteTable = { { 168, 36, 0, 0 }, { 168, 24, 0, 36 }, { 6, 12, 168, 0 } };
	public volatile String message;
	public volatile SpriteSheet sprites;
	public GameMain owner;
	public static boolean firstFrame;

	private void advance() {
		if (++this.steps > this.totalSteps) {
			this.steps = this.totalSteps;
		}
		// With totalSteps 10, the first call gives targetSteps 1 * 81 / 10 = 8.
		this.targetSteps = this.steps * 81 / this.totalSteps;
		while (this.drawnSteps < this.targetSteps) {
			if (++this.elapsed > this.maxElapsed) {
				this.elapsed = this.maxElapsed;
			}
			// A segment is added only once elapsed * 81 / 500 catches up. From 0, elapsed 1 adds
			// the first segment, and elapsed 7 (567 / 500 = 1) adds the second, so segments come
			// roughly every 6 units. Reaching maxElapsed fills all 81.
			if (this.elapsed * 81 / this.maxElapsed >= this.drawnSteps) {
				this.drawnSteps = ((this.elapsed == this.maxElapsed) ? 81 : (++this.drawnSteps));
			}
			// tick advances every fourth elapsed unit. After one full cycle of 50, finished stays
			// true and all three ring waves are drawn from then on.
			if (this.elapsed % 4 == 0 && ++this.tick == this.cycleLength) {
				this.tick = 0;
				if (!this.finished) {
					this.finished = true;
				}
			}
			GameMain.waitFrame(10L);
		}
	}

	public final void render(final Graphics g) {
		if (this.sprites != null) {
			// Once segments exist, only the area above the bar is cleared, so segments drawn in
			// earlier frames stay visible.
			if (this.drawnSteps != 0 && !SpinnerScreen.firstFrame) {
				GameMain.setClipToScreen(g);
				GameMain.setColorValue(g, 0);
				g.fillRect(0, 0, GameMain.screenWidth, this.originY + 126);
			} else {
				GameMain.setClipToScreen(g);
				GameMain.setColorValue(g, 0);
				g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			}
			for (int i = 0; i < 6; ++i) {
				// At tick 25 of 50, each channel is halved, and ring 0 is 10 + 25 * 78 / 50 = 49
				// pixels wide.
				GameMain.setRgbColor(g, SpinnerScreen.ringColors[i][0] - this.tick * SpinnerScreen.ringColors[i][0] / this.cycleLength, SpinnerScreen.ringColors[i][1] - this.tick * SpinnerScreen.ringColors[i][1] / this.cycleLength, SpinnerScreen.ringColors[i][2] - this.tick * SpinnerScreen.ringColors[i][2] / this.cycleLength);
				g.drawArc(this.originX + 83 - this.tick * SpinnerScreen.ringSizes[i] / this.cycleLength / 2, this.originY + 88 - this.tick * SpinnerScreen.ringSizesY[i] / this.cycleLength, 10 + this.tick * SpinnerScreen.ringSizes[i] / this.cycleLength, 10 + this.tick * SpinnerScreen.ringSizes[i] / this.cycleLength, 0, 360);
				if (this.finished || this.tick > this.cycleLength / 3) {
					// The second wave runs a third of a cycle behind the first and wraps modulo
					// cycleLength. The third wave is another third behind.
					final int interval = (this.tick - this.cycleLength / 3 + this.cycleLength) % this.cycleLength;
					GameMain.setRgbColor(g, SpinnerScreen.ringColors[i][0] - interval * SpinnerScreen.ringColors[i][0] / this.cycleLength, SpinnerScreen.ringColors[i][1] - interval * SpinnerScreen.ringColors[i][1] / this.cycleLength, SpinnerScreen.ringColors[i][2] - interval * SpinnerScreen.ringColors[i][2] / this.cycleLength);
					g.drawArc(this.originX + 83 - interval * SpinnerScreen.ringSizes[i] / this.cycleLength / 2, this.originY + 88 - interval * SpinnerScreen.ringSizesY[i] / this.cycleLength, 10 + interval * SpinnerScreen.ringSizes[i] / this.cycleLength, 10 + interval * SpinnerScreen.ringSizes[i] / this.cycleLength, 0, 360);
					if (this.finished || this.tick > this.cycleLength * 2 / 3) {
						final int j = (interval - this.cycleLength / 3 + this.cycleLength) % this.cycleLength;
						GameMain.setRgbColor(g, SpinnerScreen.ringColors[i][0] - j * SpinnerScreen.ringColors[i][0] / this.cycleLength, SpinnerScreen.ringColors[i][1] - j * SpinnerScreen.ringColors[i][1] / this.cycleLength, SpinnerScreen.ringColors[i][2] - j * SpinnerScreen.ringColors[i][2] / this.cycleLength);
						g.drawArc(this.originX + 83 - j * SpinnerScreen.ringSizes[i] / this.cycleLength / 2, this.originY + 88 - j * SpinnerScreen.ringSizesY[i] / this.cycleLength, 10 + j * SpinnerScreen.ringSizes[i] / this.cycleLength, 10 + j * SpinnerScreen.ringSizes[i] / this.cycleLength, 0, 360);
					}
				}
			}
			this.sprites.drawSprite(g, 0, this.originX + 36, this.originY + 90);
			if (this.drawnSteps == 0 || SpinnerScreen.firstFrame) {
				this.sprites.drawSprite(g, 1, this.originX + 36, this.originY + 126);
			}
			// Normally only the newest segment is drawn, 2 pixels right of the one before. On
			// firstFrame, all of them are redrawn.
			for (int i = SpinnerScreen.firstFrame ? 0 : (this.drawnSteps - 1); i < this.drawnSteps; ++i) {
				this.sprites.drawSprite(g, 2, this.originX + 36 + 3 + i * 2, this.originY + 126 + 1);
			}
			if (SpinnerScreen.firstFrame) {
				SpinnerScreen.firstFrame = false;
			}
		}
		if (this.message != null) {
			GameMain.setClipToScreen(g);
			GameMain.setColorValue(g, 0);
			g.fillRect(0, 0, GameMain.screenWidth, GameMain.screenHeight);
			GameMain.setColorValue(g, 16777215);
			GameMain.drawText(g, this.message, (GameMain.screenWidth - GameMain.stringWidth(GameMain.getDefaultFont(), this.message)) / 2, (GameMain.screenHeight - GameMain.getDefaultFont().getHeight()) / 2);
		}
	}

	public final void update() {
		this.advance();
	}

	public final void load(final String filename, final String message) {
		if (filename != null) {
			this.message = message;
			GameMain.waitFrame(100L);
			try {
				this.sprites = SpriteSheet.load(filename, SpinnerScreen.spriteTable, null);
			} catch (Exception ex) {
			}
			this.message = null;
			this.drawnSteps = (this.targetSteps = 0);
			// The bar restarts for the steps that remain: with totalSteps 20 and steps 5,
			// totalSteps becomes 15. If loading fails, the exception is dropped and sprites keeps
			// its previous value.
			this.totalSteps = ((this.totalSteps > this.steps) ? (this.totalSteps - this.steps) : this.totalSteps);
			this.steps = (this.elapsed = 0);
		}
		GameMain.waitFrame(100L);
	}

	public static void setFirstFrame(final boolean firstFrame) {
		SpinnerScreen.firstFrame = firstFrame;
	}

	public SpinnerScreen(final GameMain owner, final int totalSteps) {
		super();
		this.totalSteps = totalSteps;
		this.drawnSteps = 0;
		(this.owner = owner).backgroundColor = -1;
		this.originX = (GameMain.screenWidth - 240) / 2;
		this.originY = (GameMain.screenHeight - 240) / 2;
		this.maxElapsed = 500;
		this.cycleLength = 50;
	}
}
