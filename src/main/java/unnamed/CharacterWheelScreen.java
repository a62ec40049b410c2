package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The character wheel: eight portraits on a wheel, acting on the front one, wheelOrder[7].
 * Mode 12 picks the player's character and 14 the opponents, by turning the wheel and marking the
 * front one. Mode 15 only switches the selected button and confirms.
 */
public final class CharacterWheelScreen extends GameMain {
	public int lineHeight;
	public int linesPerPage;
	private volatile int nextAction;
	private int scrollOffset;
	private int turnDirection;
	private int mode;
	private int tick;
	private int opponentCount;
	private int selectedButton;
	private boolean turning;
	private boolean pickDone;
	private boolean ready;
	private boolean showProfile;
	private String[] profileLines;
	/**
	 * Resting (x, y) of each slot relative to GameAssets.originX/originY, used while no rotation is
	 * animating.
	 */
	private static final short[][] slotPositions = { { -234, 90 }, { -156, 90 }, { 324, 90 }, { -78, 90 }, { 246, 90 }, { 12, 90 }, { 168, 90 }, { 90, 90 } };
	/**
	 * Three (x, y) pairs per slot, in units of 6 pixels. They are the three animation frames of a
	 * rotation, so {-37, 15} becomes (-222, 90).
	 */
	private static final short[][] baseCoords = { { -37, 15, -34, 15, -30, 15 }, { -24, 15, -21, 15, -17, 15 }, { 56, 15, 59, 15, 63, 15 }, { -11, 15, -8, 15, -4, 15 }, { 43, 15, 46, 15, 50, 15 }, { 4, 15, 7, 15, 11, 15 }, { 30, 15, 33, 15, 37, 15 }, { 17, 15, 20, 15, 24, 15 } };
	/**
	 * Shared by all instances. It is only read once turning is true, and handleWheelKey refills it
	 * before it sets turning.
	 */
	private static short[][] scaledCoords = new short[8][CharacterWheelScreen.baseCoords[0].length];

	public CharacterWheelScreen(final int mode) throws Exception {
		super();
		this.scrollOffset = 0;
		this.turnDirection = 0;
		this.tick = 0;
		this.opponentCount = 0;
		this.selectedButton = 0;
		this.turning = false;
		this.pickDone = false;
		this.ready = false;
		this.showProfile = false;
		this.lineHeight = getFontHeight(true);
		// Rows of help text that fit in 78 pixels, so a 13-pixel font gives 6 rows.
		this.linesPerPage = 78 / this.lineHeight;
		this.mode = mode;
		GameAssets.turnWheelToPlayer(GameAssets.gameState.wheelOrder);
	}

	@Override
	public final void paint(final Graphics g) {
		// Skips painting until step() has set up labels and music.
		if (!this.ready) {
			return;
		}
		GameAssets.fillRect(g, 16447443, GameAssets.originX, GameAssets.originY, 264, 264);
		drawWheelBase(g);
		for (int i = 0; i < 8; ++i) {
			short x;
			short y;
			if (this.turning) {
				// tick % 3 * 2 selects pair 0, 2 or 4, one pair per 200 ms frame. step() ends the
				// animation once tick reaches 3, so each pair is shown once.
				x = CharacterWheelScreen.scaledCoords[i][this.tick % 3 * 2];
				y = CharacterWheelScreen.scaledCoords[i][this.tick % 3 * 2 + 1];
			} else {
				x = CharacterWheelScreen.slotPositions[i][0];
				y = CharacterWheelScreen.slotPositions[i][1];
			}
			GameAssets.drawPortrait(g, GameAssets.gameState.wheelOrder[i], 1, GameAssets.originX + x, GameAssets.originY + y, true);
			// State 1 gets marker frame 0 and state 0 gets frame 1. Any other state, such as -1,
			// gets no marker.
			if (GameAssets.gameState.characterStates[GameAssets.gameState.wheelOrder[i]] == 1) {
				GameAssets.sprites[9].drawSprite(g, 0, GameAssets.originX + x + 12, GameAssets.originY + y - 30);
			} else if (GameAssets.gameState.characterStates[GameAssets.gameState.wheelOrder[i]] == 0) {
				GameAssets.sprites[9].drawSprite(g, 1, GameAssets.originX + x + 12, GameAssets.originY + y - 30);
			}
		}
		GameAssets.drawFrame(g, false, true, true);
		// Blinks, toggling every two frames.
		if (this.tick / 2 % 2 == 0) {
			GameAssets.sprites[28].drawSprite(g, 9, GameAssets.originX + 102, GameAssets.originY + 192);
		}
		GameAssets.sprites[26].drawSprite(g, GameAssets.gameState.wheelOrder[7], GameAssets.originX + 84, GameAssets.originY + 24);
		GameAssets.sprites[32].drawSprite(g, 9, GameAssets.originX + 72, GameAssets.originY + 216);
		GameAssets.sprites[32].drawSprite(g, 10, GameAssets.originX + 144, GameAssets.originY + 216);
		if (this.mode == 15) {
			// Arrow x is 78 for selectedButton 0 and 150 for selectedButton 1, above the two buttons drawn at 72 and
			// 144.
			GameAssets.sprites[3].drawSprite(g, 0, GameAssets.originX + 6 * ((this.selectedButton == 0) ? 12 : 24) + 6, GameAssets.originY + 216 - 30);
		}
		if (this.showProfile && this.mode != 13 && this.mode != 15) {
			drawTiled(g, GameAssets.sprites[5], GameAssets.originX + 48, GameAssets.originY + 54, 162, 198);
			GameAssets.sprites[32].drawSprite(g, 15, GameAssets.originX + 84, GameAssets.originY + 54);
			GameAssets.drawPortrait(g, GameAssets.gameState.wheelOrder[7], 0, GameAssets.originX + 90, GameAssets.originY + 78, true);
			GameAssets.sprites[32].drawSprite(g, 11, GameAssets.originX + 60, GameAssets.originY + 60);
			GameAssets.sprites[32].drawSprite(g, 12, GameAssets.originX + 180, GameAssets.originY + 114);
			GameAssets.sprites[32].drawSprite(g, 16, GameAssets.originX + 120, GameAssets.originY + 132);
			this.drawLines(g, this.profileLines, this.linesPerPage, GameAssets.originX + 60, GameAssets.originY + 162);
		}
		GameAssets.drawOverlay(g, 0);
	}

	private static void drawWheelBase(final Graphics g) {
		drawTiled(g, GameAssets.sprites[32], GameAssets.originX + 90, GameAssets.originY + 54, 84, 156);
		GameAssets.sprites[32].drawSprite(g, 13, GameAssets.originX + 78, GameAssets.originY + 162);
		GameAssets.sprites[32].drawSprite(g, 14, GameAssets.originX + 174, GameAssets.originY + 162);
	}

	/**
	 * In modes 12 and 14, the left soft key acts as FIRE on the front slot, the right soft key
	 * leaves, and '0' toggles help. In other modes, the left soft key or FIRE confirms
	 * (nextAction 0), the right soft key leaves, and LEFT and RIGHT flip selectedButton.
	 */
	private void handleInput() {
		if (this.mode == 12 || this.mode == 14) {
			if (CharacterWheelScreen.softKey == -6) {
				CharacterWheelScreen.navAction = Canvas.FIRE;
			} else if (CharacterWheelScreen.softKey == -7) {
				this.nextAction = 1;
			} else if (CharacterWheelScreen.softKey == '0') {
				this.showProfile = !this.showProfile;
				this.scrollOffset = 0;
			}
			switch (CharacterWheelScreen.navAction) {
			case Canvas.UP:
			case Canvas.LEFT:
			case Canvas.RIGHT:
			case Canvas.DOWN:
			case Canvas.FIRE:
				this.handleWheelKey();
				break;
			default:
				break;
			}
			clearKeyInput();
		} else if (CharacterWheelScreen.softKey != -6) {
			if (CharacterWheelScreen.softKey == -7) {
				this.nextAction = 1;
			} else {
				switch (CharacterWheelScreen.navAction) {
				case Canvas.LEFT:
				case Canvas.RIGHT:
					this.selectedButton = ++this.selectedButton % 2;
					break;
				case Canvas.FIRE:
					this.nextAction = 0;
					break;
				default:
					break;
				}
			}
		} else {
			this.nextAction = 0;
		}
		clearKeyInput();
	}

	/**
	 * Rebuilds every scaled pair from baseCoords on each call, so pair swaps made by earlier moves
	 * never accumulate.
	 */
	private void handleWheelKey() {
		final short[] temp = { 0, 0 };
		for (int r = 0; r < CharacterWheelScreen.baseCoords.length; ++r) {
			for (int p = 0; p < CharacterWheelScreen.baseCoords[0].length; ++p) {
				CharacterWheelScreen.scaledCoords[r][p] = (short) (CharacterWheelScreen.baseCoords[r][p] * 6);
			}
		}
		switch (CharacterWheelScreen.navAction) {
		case Canvas.UP: {
			if (this.showProfile) {
				// Pages back by one page and stops at 0.
				this.scrollOffset = ((this.scrollOffset > this.linesPerPage) ? (this.scrollOffset - this.linesPerPage) : 0);
				break;
			}
			break;
		}
		case Canvas.LEFT:
		case Canvas.RIGHT: {
			if (GameAssets.isPaused) {
				break;
			}
			// Restarting tick replays the three frames and re-arms the end-of-animation check in
			// step().
			this.tick = 0;
			this.scrollOffset = 0;
			if (CharacterWheelScreen.navAction == Canvas.LEFT) {
				// LEFT rotates wheelOrder by +1 at once, while RIGHT leaves its -1 to step() at
				// the end of its animation. If a RIGHT animation is still running, its pending
				// -1 and this +1 cancel, so neither is applied.
				if (!this.turning || this.turnDirection != 2) {
					if (this.turning && this.turnDirection == 1) {
						// Rewraps the text for the current front slot, because an interrupted
						// animation never reaches tick 3 in step().
						this.profileLines = wrapText(GameAssets.texts[13 + GameAssets.gameState.wheelOrder[7]], 132);
					}
					for (int k = 0; k < 8; ++k) {
						// Wraps within 0..7, so 7 becomes 0.
						GameAssets.gameState.wheelOrder[k] = (GameAssets.gameState.wheelOrder[k] + 1) % 8;
					}
				}
				// Swapping the first and third frames plays the animation in reverse for this
				// direction.
				for (int r = 0; r < CharacterWheelScreen.baseCoords.length; ++r) {
					temp[0] = CharacterWheelScreen.scaledCoords[r][0];
					temp[1] = CharacterWheelScreen.scaledCoords[r][1];
					CharacterWheelScreen.scaledCoords[r][0] = CharacterWheelScreen.scaledCoords[r][4];
					CharacterWheelScreen.scaledCoords[r][1] = CharacterWheelScreen.scaledCoords[r][5];
					CharacterWheelScreen.scaledCoords[r][4] = temp[0];
					CharacterWheelScreen.scaledCoords[r][5] = temp[1];
				}
				this.turnDirection = 1;
			} else {
				// Applies the -1 still pending from the previous RIGHT animation before
				// starting a new one.
				if (this.turning && this.turnDirection == 2) {
					for (int k = 0; k < 8; ++k) {
						GameAssets.gameState.wheelOrder[k] = (GameAssets.gameState.wheelOrder[k] + 7) % 8;
					}
					this.profileLines = wrapText(GameAssets.texts[13 + GameAssets.gameState.wheelOrder[7]], 132);
				}
				this.turnDirection = 2;
			}
			this.turning = true;
			break;
		}
		case Canvas.DOWN: {
			if (this.showProfile) {
				// Pages forward only when a line remains past the next page.
				this.scrollOffset = ((this.scrollOffset + this.linesPerPage < this.profileLines.length) ? (this.scrollOffset + this.linesPerPage) : this.scrollOffset);
				break;
			}
			break;
		}
		case Canvas.FIRE: {
			// Clears the first slot found at 1 to -1. The front then becomes 1 if it is -1 and -1
			// otherwise, so a front already at 1 ends at 1.
			if (this.mode == 12) {
				for (int k = 0; k < 8; ++k) {
					if (GameAssets.gameState.characterStates[GameAssets.gameState.wheelOrder[k]] == 1) {
						GameAssets.gameState.characterStates[GameAssets.gameState.wheelOrder[k]] = -1;
						break;
					}
				}
				GameAssets.gameState.characterStates[GameAssets.gameState.wheelOrder[7]] = ((GameAssets.gameState.characterStates[GameAssets.gameState.wheelOrder[7]] == -1) ? 1 : -1);
				// Every pass overwrites pickDone, so it ends up reflecting only wheelOrder[7], the front
				// slot.
				for (int k = 0; k < 8; ++k) {
					if (GameAssets.gameState.characterStates[GameAssets.gameState.wheelOrder[k]] == 1) {
						this.pickDone = true;
					} else {
						this.pickDone = false;
					}
				}
			} else {
				// A front at 1 is left alone. A front at -1 becomes an opponent (0), while
				// fewer than 3 are picked; a front at 0 returns to -1 and is dropped. Three
				// opponents end the choice.
				if (GameAssets.gameState.characterStates[GameAssets.gameState.wheelOrder[7]] == 1) {
				} else if (GameAssets.gameState.characterStates[GameAssets.gameState.wheelOrder[7]] == -1) {
					if (this.opponentCount < 3) {
						GameAssets.gameState.characterStates[GameAssets.gameState.wheelOrder[7]] = 0;
						++this.opponentCount;
					}
				} else {
					GameAssets.gameState.characterStates[GameAssets.gameState.wheelOrder[7]] = -1;
					--this.opponentCount;
				}
				if (this.opponentCount < 3) {
					this.pickDone = false;
				} else {
					this.pickDone = true;
				}
			}
			// Cancels any -1 rotation still pending for step().
			this.turnDirection = 0;
			break;
		}
		}
	}

	@Override
	public final GameMain step() throws Exception {
		// Mode 12 clears every character's state and falls through into the common setup. Mode 13 matches no
		// case and keeps its labels.
		switch (this.mode) {
		case 12: {
			GameAssets.gameState.clearCharacterStates();
		}
		case 14:
		case 15: {
			this.pickDone = false;
			this.tick = 0;
			if (this.mode == 15 || this.mode == 13) {
				this.setCommandLabels(GameAssets.texts[54], "");
				break;
			}
			this.setCommandLabels(GameAssets.texts[54], GameAssets.texts[51]);
			break;
		}
		}
		MidiPlayer.setMuted(!GameAssets.musicOn);
		this.ready = true;
		clearKeyInput();
		GameAssets.sounds[1].play(0);
		// Neither 0 (confirm) nor 1 (leave), so nothing happens until input arrives.
		this.nextAction = 3;
		while (true) {
			if (CharacterWheelScreen.navAction != 0 || CharacterWheelScreen.softKey != 0) {
				this.handleInput();
				if (this.nextAction == 0) {
					// With selectedButton 0 and no opponents marked, free play asks whether to choose them
					// (else three are drawn) and story opens the map. With opponents marked, the match starts.
					if (this.selectedButton == 0) {
						if (!GameAssets.gameState.hasOpponents()) {
							if (GameAssets.gameState.isBasicMode()) {
								final ChoiceDialog dialog = new ChoiceDialog(13, 4, 17);
								dialog.parentScreen = this;
								clearKeyInput();
								startScreen(dialog);
								if (dialog.getSelectedValue() == 0) {
									return new CharacterWheelScreen(14);
								}
								GameAssets.gameState.pickRandomOpponents(3);
								MidiPlayer.stopCurrent();
								return new BattleScreen(true);
							} else {
								GameAssets.startNewRun(true);
								return new StoryMapScreen(0);
							}
						} else {
							return new BattleScreen(true);
						}
					} else {
						// Covers all 9 states, not just the 8 in order. States equal to 0 on a
						// board with opponents, or 1 otherwise, are reset to -1.
						for (int i = 0; i < 9; ++i) {
							if (GameAssets.gameState.characterStates[i] == (GameAssets.gameState.hasOpponents() ? 0 : 1)) {
								GameAssets.gameState.characterStates[i] = -1;
							}
						}
						if (!GameAssets.gameState.hasOpponents()) {
							if (GameAssets.gameState.countMeldPoints()) {
								GameAssets.playerRecord[0] = -1;
							}
							return new CharacterWheelScreen(12);
						} else {
							return new CharacterWheelScreen(14);
						}
					}
				} else {
					if (this.nextAction == 1) {
						return new MenuScreen(1);
					}
					// In story mode 12, a finished pick first fixes the front character at 1 and records it
					// in playerRecord[0].
					if (this.pickDone) {
						this.showProfile = false;
						if (GameAssets.gameState.countMeldPoints() && this.mode == 12) {
							GameAssets.gameState.characterStates[GameAssets.gameState.wheelOrder[7]] = 1;
							GameAssets.playerRecord[0] = GameAssets.gameState.wheelOrder[7];
						}
						return new CharacterWheelScreen(15);
					}
				}
			}
			// Ends a rotation animation after three frames and applies the deferred -1 of action
			// 5. turnDirection becomes 0, so later frames repeat nothing. The first time tick reaches
			// 3, this also wraps the initial text.
			if ((this.mode == 12 || this.mode == 14) && !GameAssets.isPaused && this.tick >= 3) {
				if (this.turnDirection == 2) {
					for (int j = 0; j < 8; ++j) {
						GameAssets.gameState.wheelOrder[j] = (GameAssets.gameState.wheelOrder[j] + 7) % 8;
					}
				}
				if (this.tick == 3) {
					this.profileLines = wrapText(GameAssets.texts[13 + GameAssets.gameState.wheelOrder[7]], 132);
				}
				this.turning = false;
				this.turnDirection = 0;
			}
			// One frame is 200 ms; tick counts frames.
			waitFrame(200L);
			++this.tick;
		}
	}

	/**
	 * Draws up to maxLines lines from scrollOffset, with an up arrow when scrolled and a down
	 * arrow when more lines follow.
	 */
	private void drawLines(final Graphics g, final String[] lines, final int maxLines, final int x, final int y) {
		setClipToScreen(g);
		setColorValue(g, 0);
		for (int i = 0; i < maxLines; ++i) {
			if (this.scrollOffset + i < lines.length) {
				drawText(g, lines[this.scrollOffset + i], x, y + i * this.lineHeight);
			}
		}
		if (this.scrollOffset != 0) {
			GameAssets.sprites[2].drawSprite(g, 4, GameAssets.originX + 192, GameAssets.originY + 192);
		}
		if (this.scrollOffset + this.linesPerPage < this.profileLines.length) {
			GameAssets.sprites[2].drawSprite(g, 5, GameAssets.originX + 192, GameAssets.originY + 210);
		}
	}
}
