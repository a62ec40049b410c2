package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Four hands take turns picking another hand. Hand 0 picks with the cursor; in phase 1 the rest
 * pick at random after a delay.
 */
public final class TargetPickScreen extends GameMain {
	public CardHand[] hands;
	private volatile int confirmed;
	private int targetSeat;
	private int pickingSeat;
	private int startPhase;
	private int tick;
	private int phase;
	private int phaseStep;
	private int timer;

	public TargetPickScreen(final int startPhase, final CardHand[] hands) throws Exception {
		super();
		// Starts at 1 so the cursor never rests on hand 0, which is pickingSeat before any
		// pick.
		this.targetSeat = 1;
		this.pickingSeat = 0;
		this.tick = 0;
		this.phase = 0;
		this.phaseStep = 0;
		this.timer = 0;
		this.startPhase = startPhase;
		this.hands = hands;
	}

	@Override
	public final void paint(final Graphics g) {
		// The cursor is shown only until the player has picked.
		if (this.pickingSeat == 0) {
			GameAssets.sprites[21].drawSprite(g, 15, GameAssets.originX + BattleData.POS_TABLE[this.targetSeat][0] + 30, GameAssets.originY + BattleData.POS_TABLE[this.targetSeat][1] + 102);
		}
		for (int i = 0; i < 4; ++i) {
			for (int j = 0; j < this.hands[i].timesTargeted; ++j) {
				GameAssets.sprites[21].drawSprite(g, 12 + j, GameAssets.originX + BattleData.POS_TABLE[i][0] + 24 + 12 * j, GameAssets.originY + BattleData.POS_TABLE[i][1] + ((i == 0) ? -24 : 78));
			}
			if (GameAssets.hardMode && BattleScreen.lastPlaceStreaks[i] > 0) {
				GameAssets.sprites[31].drawSprite(g, BattleData.STREAK_ICON_FRAMES[i], GameAssets.originX + BattleData.POS_TABLE[i][0] + BattleData.HIGHLIGHT_OFFSET[i][0], GameAssets.originY + BattleData.POS_TABLE[i][1] + BattleData.HIGHLIGHT_OFFSET[i][1]);
				GameAssets.sprites[31].drawSprite(g, BattleScreen.lastPlaceStreaks[i], GameAssets.originX + BattleData.POS_TABLE[i][0] + BattleData.SEL_OFFSET[i][0], GameAssets.originY + BattleData.POS_TABLE[i][1] + BattleData.SEL_OFFSET[i][1]);
			}
		}
		if (this.pickingSeat > 0 && this.phaseStep > 1) {
			GameAssets.sprites[19].drawSprite(g, 32, GameAssets.originX + BattleData.POS_TABLE[this.pickingSeat][0] + 18, GameAssets.originY + BattleData.POS_TABLE[this.pickingSeat][1] + 66);
		}
		GameAssets.sprites[31].drawSprite(g, 17, GameAssets.originX + 48, GameAssets.originY + 144);
	}

	private void handleInput() {
		if (TargetPickScreen.softKey != -6) {
			switch (TargetPickScreen.navAction) {
			case Canvas.LEFT: {
				// Skips the hand that is picking, so with pickingSeat 0, targetSeat 3 moves to 1.
				this.targetSeat = ++this.targetSeat % 4;
				if (this.targetSeat == this.pickingSeat) {
					this.targetSeat = ++this.targetSeat % 4;
					break;
				}
				break;
			}
			case Canvas.RIGHT: {
				// Adding 4 keeps the remainder non-negative, so 0 becomes 3.
				this.targetSeat = (--this.targetSeat + 4) % 4;
				if (this.targetSeat == this.pickingSeat) {
					this.targetSeat = (--this.targetSeat + 4) % 4;
					break;
				}
				break;
			}
			case Canvas.FIRE: {
				this.confirmed = 1;
				break;
			}
			}
		} else {
			this.confirmed = 1;
		}
		clearKeyInput();
	}

	@Override
	public final GameMain step() throws Exception {
		this.phase = this.startPhase;
		super.backgroundColor = -1;
		this.setCommandLabels(GameAssets.texts[54], "");
		clearKeyInput();
		this.confirmed = 0;
		while (true) {
			// set while a step is still counting down; then the loop waits for a frame instead of sleeping
			boolean refresh = false;
			switch (this.phase) {
			case 1: {
				switch (this.phaseStep) {
				case 0: {
					this.timer = 0;
					++this.phaseStep;
					break;
				}
				// Waits for the player's pick, then 10 frames, then picks at random for the
				// current hand.
				case 1: {
					if (this.pickingSeat == 0) {
						refresh = true;
						break;
					}
					if (this.timer < 10) {
						++this.timer;
						refresh = true;
						break;
					}
					this.pickTarget(-1);
					++this.phaseStep;
					this.timer = 0;
					break;
				}
				// Each later hand waits 10 frames before a random pick. After hand 3, phase 3 ends
				// the loop and step() returns null.
				case 2: {
					if (this.timer < 10) {
						++this.timer;
						refresh = true;
						break;
					}
					this.timer = 0;
					++this.pickingSeat;
					if (this.pickingSeat == 4) {
						this.setPhase(3);
						break;
					}
					this.pickTarget(-1);
					break;
				}
				}
				break;
			}
			case 3: {
				return null;
			}
			}
			++this.tick;
			this.handleInput();
			// A confirm counts only before the first pick and uses the cursor as hand 0's target.
			if (this.confirmed == 1 && this.pickingSeat == 0) {
				this.confirmed = 0;
				this.pickTarget(this.targetSeat);
				++this.pickingSeat;
			}
			if (this.phase == 3) {
				refresh = false;
			}
			if (refresh) {
				waitFrame(100);
			} else {
				sleepMillis(100);
			}
		}
	}

	/**
	 * With -1, draws targets until one differs from the picking hand. It records the target in
	 * that hand's targetSeat and adds one to the target's timesTargeted.
	 */
	private void pickTarget(int target) {
		if (target == -1) {
			do {
				this.targetSeat = randomRange(0, 4);
			} while (this.targetSeat == this.pickingSeat);
		}
		this.hands[this.pickingSeat].targetSeat = this.targetSeat;
		++this.hands[this.targetSeat].timesTargeted;
	}

	private void setPhase(final int value) {
		this.phase = value;
		this.phaseStep = 0;
	}
}
