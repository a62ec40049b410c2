/*
 * Serves as the game's drawing surface and key source. paint fills the canvas with the current
 * screen's backgroundColor unless it is -1, then draws that screen's parentScreen, if any, beneath
 * the screen itself. Key presses and releases set bits by game action, and presses also pass the
 * raw code to GameMain. Hiding and showing the canvas set GameMain state 2 and 1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas {
	public int pressedKeys;
	public int releasedKeys;
	public boolean exitRequested;

	public GameView() {
		super(false);
		this.exitRequested = false;
	}

	@Override
	public final void paint(final Graphics g) {
		try {
			if (GameMain.currentScreen.backgroundColor != -1) {
				// The clip and fill reach 2 pixels past each edge, so the whole canvas is covered.
				g.setClip(-2, -2, GameMain.canvas.getWidth() + 4, GameMain.canvas.getHeight() + 4);
				g.setColor(GameMain.currentScreen.backgroundColor);
				g.fillRect(-2, -2, GameMain.canvas.getWidth() + 4, GameMain.canvas.getHeight() + 4);
			}
			g.setFont(GameMain.defaultFont);
			if (GameMain.currentScreen.parentScreen != null) {
				GameMain.currentScreen.parentScreen.paint(g);
			}
			GameMain.currentScreen.paint(g);
		} catch (Exception ex) {
		}
	}

	@Override
	public final void keyPressed(final int keyCode) {
		int action;
		try {
			action = this.getGameAction(keyCode);
		} catch (Exception ex) {
			action = 0;
		}
		// The bit index is the game action, so a key with no action, or a failing getGameAction,
		// sets bit 0.
		this.pressedKeys |= 1 << action;
		GameMain.setKeyInput(keyCode, action);
		// Soft keys -6 and -7 latch exitRequested; nothing in this class clears it again.
		if (!this.exitRequested && (keyCode == -6 || keyCode == -7)) {
			this.exitRequested = true;
		}
	}

	@Override
	public final void keyReleased(final int keyCode) {
		int action;
		try {
			action = this.getGameAction(keyCode);
		} catch (Exception ex) {
			action = 0;
		}
		this.releasedKeys |= 1 << action;
	}

	@Override
	public final void pointerPressed(final int x, final int y) {
	}

	@Override
	public final void hideNotify() {
		// State 2 is set only while this view is still the canvas GameMain returns.
		if (GameMain.getCanvas() == this) {
			GameMain.setState(2);
		}
	}

	@Override
	public final void showNotify() {
		GameMain.setState(1);
	}

	@Override
	public final void sizeChanged(final int newWidth, final int newHeight) {
		GameMain.requestResize(newWidth, newHeight);
	}
}
