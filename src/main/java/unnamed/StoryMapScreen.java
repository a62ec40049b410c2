/*
 * Shows the eight-cell character map of a run and the player's record page, with a loop in step
 * that polls every 150 ms. The constructor copies numbers from GameAssets.charStats or
 * playerRecord into digit-glyph arrays, and on the map it also fixes which character sits in each
 * cell, so paint only reads prepared state. handleInput turns each key into changes of cursorCell,
 * the picking state, the reward page or exitAction. step then acts on exitAction and
 * opponentsPicked by opening the pause menu, a confirmation dialog or a battle. Picking has two
 * stages: FIRE on a cell makes it the start, then two of its neighbours must be marked before the
 * battle prompt appears.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Story map (mode 0, and modes 3 and 4 under the game-over and ending banners) and the player's
 * record with the rewards list (mode 1).
 */
public final class StoryMapScreen extends GameMain {
    /**
     * Set by handleInput and read by step after each frame. 0 keeps running; 1 opens the pause
     * menu or, in modes 3 and 4, returns to the main menu; 2 leaves the screen.
     */
    private volatile int exitAction;
    /**
     * Frames run so far; passed to drawSlider on the record page.
     */
    private int frameCount = 0;
    /**
     * Banner slide progress for modes 3 and 4, raised once per frame up to 10. Below 5 the banners
     * are drawn higher: step 1 lifts the back row by 4 * 19 = 76 pixels and the title frame by 4 *
     * 22 = 88.
     */
    private int bannerStep = 0;
    private int mode;
    private boolean active = false;
    /**
     * First wrapped reward line shown by drawTextPage.
     */
    public int scrollOffset;
    private int[] rowLabelFrames;
    private String[] rewardLines;
    public int lineHeight = getFontHeight(true);
    /**
     * Whole text lines that fit in an 84-pixel box; a 14-pixel line height gives 6.
     */
    public int linesPerPage = 84 / this.lineHeight;
    /**
     * Reward entry shown on the record page, 0 to 10, stepped with wrap-around by the arrow keys.
     */
    private int rewardIndex;
    /**
     * Character index in each cell. placeCharacters fills cells 0 to 6, while cell 7 starts as
     * character 8.
     */
    private int[] cellCharacters = new int[]{-1, -1, -1, -1, -1, -1, -1, 8};
    /**
     * Row s gives the sprite 25 frame of every cell once picking starts from cell s: 2 for the
     * start cell, 0 for its MAP_NEIGHBORS entries (which may be marked) and 1 for the rest. Row 0,
     * for example, gives 0 only to cells 1 and 4.
     */
    private int[][] pickFrames = new int[][]{{2, 0, 1, 1, 0, 1, 1, 1}, {0, 2, 0, 1, 1, 0, 1, 1}, {1, 0, 2, 0, 1, 1, 0, 1}, {1, 1, 0, 2, 1, 1, 1, 0}, {0, 1, 1, 1, 2, 0, 1, 1}, {1, 0, 1, 1, 0, 2, 0, 1}, {1, 1, 0, 1, 1, 0, 2, 0}, {1, 1, 1, 0, 1, 1, 0, 2}};
    /**
     * Cells adjacent to each cell in a 4 by 2 grid, where 0 to 3 form the top row and 4 to 7 the
     * bottom row; cell 5 touches 1, 4 and 6.
     */
    public static final int[][] MAP_NEIGHBORS = new int[][]{{4, 1}, {5, 0, 2}, {6, 1, 3}, {7, 2}, {0, 5}, {1, 4, 6}, {2, 5, 7}, {3, 6}};
    /**
     * Current sprite 25 frame per cell: 0 normal, 3 marked, 4 for a cell whose column-1 stat is at
     * most 0, plus pickFrames values while picking.
     */
    private int[] cellFrames = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Cell offsets as x, y pairs: x is 30, 84, 138 or 192 in both rows; y is 186 for cells 0 to 3
     * and 228 for cells 4 to 7.
     */
    private final int[] cellPositions = new int[]{30, 186, 84, 186, 138, 186, 192, 186, 30, 228, 84, 228, 138, 228, 192, 228};
    /**
     * Set when FIRE hits a cell whose column-1 stat is at most 0. paint then draws a notice beside
     * the cursor cell until the cursor moves.
     */
    private boolean beatenNoticeShown = false;
    /**
     * Whether the overlay is open. On the map it lists the cursor cell's two rewards; on the
     * record page it shows the current reward's wrapped text.
     */
    private boolean infoShown = false;
    /**
     * Set once two neighbours are marked; step then asks to confirm the battle.
     */
    private boolean opponentsPicked = false;
    private boolean picking = false;
    /**
     * Neighbours currently marked.
     */
    private int pickedCount = 0;
    /**
     * Cell that started picking, or 8 when not picking. It also selects the cursorMoves row.
     */
    private int pickStartCell = 8;
    private int cursorCell = 0;
    /**
     * Indexed [pickStartCell][cursorCell][direction], with direction 0 up, 1 down, 2 left and 3
     * right. Row 8 lets the cursor roam the whole grid, while row s keeps it on cell s and its
     * neighbours; from start 0, a cursor on cell 1 can only go left, back to 0.
     */
    private char[][][] cursorMoves = new char[][][]{{{10, 4, 10, 1}, {10, 10, 0, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {0, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}}, {{10, 10, 10, 1}, {10, 5, 0, 2}, {10, 10, 1, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {1, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}}, {{10, 10, 10, 10}, {10, 10, 10, 2}, {10, 6, 1, 3}, {10, 10, 2, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {2, 10, 10, 10}, {10, 10, 10, 10}}, {{10, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 3}, {10, 7, 2, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {3, 10, 10, 10}}, {{10, 4, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {0, 10, 10, 5}, {10, 10, 4, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}}, {{10, 10, 10, 10}, {10, 5, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 5}, {1, 10, 4, 6}, {10, 10, 5, 10}, {10, 10, 10, 10}}, {{10, 10, 10, 10}, {10, 10, 10, 10}, {10, 6, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 6}, {2, 10, 5, 7}, {10, 10, 6, 10}}, {{10, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {10, 7, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 7}, {3, 10, 6, 10}}, {{10, 4, 10, 1}, {10, 5, 0, 2}, {10, 6, 1, 3}, {10, 7, 2, 10}, {0, 10, 10, 5}, {1, 10, 4, 6}, {2, 10, 5, 7}, {3, 10, 6, 10}}};
    /**
     * Per-cell copies of charStats columns 1, 2, 3 and 5, turned into glyph arrays by
     * prepareDigits.
     */
    private int[] cellChips;
    private int[] cellWins;
    private int[] cellLosses;
    private int[] cellWinsNeeded;
    private byte[][] cellChipDigits;
    private byte[][] cellWinDigits;
    private byte[][] cellLossDigits;
    private byte[][] cellWinsNeededDigits;
    /**
     * Copies of playerRecord columns 1 to 5 for the record page.
     */
    private int playerChips;
    private int playerWins;
    private int playerLosses;
    private int playerPlayed;
    private int playerBestStreak;
    private byte[] playerChipDigits;
    private byte[] playerWinDigits;
    private byte[] playerLossDigits;
    private byte[] playerPlayedDigits;
    private byte[] playerStreakDigits;

    public StoryMapScreen(int mode) throws Exception {
        this.mode = mode;
        GameAssets.setLevel(BattleData.levelId);
        switch (this.mode) {
            case 0:
            case 3:
            case 4:
                // Sprite 28 frames for the five stacked label rows that paint draws 18 pixels
                // apart from y 66.
                rowLabelFrames = new int[]{1, 2, 3, 5, 8};
                // The player's character is marked 1 before clearPicks and placeCharacters run.
                // clearPicks resets only states other than 1, and the roll rejects any character
                // whose state is not -1, so the player never lands in a cell.
                GameAssets.gameState.characterStates[GameAssets.playerRecord[0]] = 1;
                clearPicks();
                placeCharacters();
                prepareDigits();
                break;
            case 1:
                rowLabelFrames = new int[]{1, 2, 3, 4, 6};
                prepareDigits();
                break;
        }
    }

    /**
     * Converts the numbers once, so paint does not convert them every frame; a later change to
     * charStats or playerRecord shows only on a newly built screen. Each glyph array holds its
     * glyph count at index 0, followed by the glyphs that paint draws leftwards.
     */
    private void prepareDigits() {
        if (mode == 0 || mode == 3 || mode == 4) {
            this.cellChips = new int[8];
            this.cellWins = new int[8];
            this.cellLosses = new int[8];
            this.cellWinsNeeded = new int[8];

            for (int j = 0; j < 8; ++j) {
                this.cellChips[j] = GameAssets.charStats[j][1];
                this.cellWins[j] = GameAssets.charStats[j][2];
                this.cellLosses[j] = GameAssets.charStats[j][3];
                this.cellWinsNeeded[j] = GameAssets.charStats[j][5];
            }

            cellChipDigits = new byte[8][];
            cellWinDigits = new byte[8][];
            cellLossDigits = new byte[8][];
            cellWinsNeededDigits = new byte[8][];

            for (int i = 0; i < 8; ++i) {
                cellChipDigits[i] = GameAssets.toDigitGlyphs(cellChips[i], 9, false);
                cellWinDigits[i] = GameAssets.toDigitGlyphs(cellWins[i], 5, false);
                cellLossDigits[i] = GameAssets.toDigitGlyphs(cellLosses[i], 5, false);
                cellWinsNeededDigits[i] = GameAssets.toDigitGlyphs(cellWinsNeeded[i], 4, false);
            }
        } else {
            this.playerChips = GameAssets.playerRecord[1];
            this.playerWins = GameAssets.playerRecord[2];
            this.playerLosses = GameAssets.playerRecord[3];
            this.playerPlayed = GameAssets.playerRecord[4];
            this.playerBestStreak = GameAssets.playerRecord[5];

            this.playerChipDigits = GameAssets.toDigitGlyphs(playerChips, 9, false);
            this.playerWinDigits = GameAssets.toDigitGlyphs(playerWins, 5, false);
            this.playerLossDigits = GameAssets.toDigitGlyphs(playerLosses, 5, false);
            this.playerPlayedDigits = GameAssets.toDigitGlyphs(playerPlayed, 5, false);
            this.playerStreakDigits = GameAssets.toDigitGlyphs(playerBestStreak, 4, false);
        }
    }

    /**
     * Builds a fresh layout by retrying a cell, stepping i back, until the roll is a character
     * that is not already placed and whose state is -1. It then stores all eight values and calls
     * persist.
     */
    private void placeCharacters() {
        // A first value of -1 means no layout has been stored yet: roll a new one and save it
        if (GameAssets.charStats[0][0] == -1) {
            for (int i = 0; i < 7; ++i) {
                int roll = GameMain.randomRange(0, 8);
                if (cellCharacters[i] != -1 || isPlaced(roll) || GameAssets.gameState.characterStates[roll] != -1) {
                    --i;
                    continue;
                }
                cellCharacters[i] = roll;
            }
            // Cell 7 keeps its preset character 8 and is stored with the rolled ones.
            for (int i = 0; i < 8; ++i) {
                GameAssets.charStats[i][0] = cellCharacters[i];
            }
            GameAssets.persist(true);
        } else {
            for (int i = 0; i < 8; ++i) {
                cellCharacters[i] = GameAssets.charStats[i][0];
            }
        }
    }

    /**
     * Checks only the seven rolled cells, since cell 7 is preset.
     */
    private boolean isPlaced(int character) {
        for (int k = 0; k < 7; ++k) {
            if (character == cellCharacters[k]) return true;
        }
        return false;
    }

    public final void paint(Graphics g) {
        if (!active) return;

        GameAssets.fillRect(g, 0xfaf7d3, GameAssets.originX, GameAssets.originY, 264, 264);
        GameAssets.drawFrame(g, false, true, false);

        int i;
        for (i = 0; i < this.rowLabelFrames.length; ++i) {
            // Each label row is a 120-pixel panel at x 114, stepping down 18 pixels from y 66.
            GameAssets.drawPanel(g, 28, 10, GameAssets.originX + 38 * 3, GameAssets.originY + 22 * 3 + 18 * i, 40 * 3);
            GameAssets.sprites[28].drawSprite(g, this.rowLabelFrames[i], GameAssets.originX + 38 * 3, GameAssets.originY + 22 * 3 + 18 * i);
        }

        if (mode == 0 || mode == 3 || mode == 4) {
            for (i = 0; i < 8; ++i) {
                GameAssets.sprites[25].drawSprite(g, cellFrames[i], GameAssets.originX + this.cellPositions[i * 2], GameAssets.originY + this.cellPositions[i * 2 + 1]);
                // A marker is added to any cell whose column-5 stat is 0 or below.
                if (GameAssets.charStats[i][5] <= 0) {
                    GameAssets.sprites[25].drawSprite(g, 5, GameAssets.originX + 2 * 3 + this.cellPositions[i * 2], GameAssets.originY + this.cellPositions[i * 2 + 1] - 2 * 3);
                }
            }
            this.drawCursorCellInfo(g);
            if (beatenNoticeShown) {
                GameAssets.sprites[28].drawSprite(g, 0, GameAssets.originX + this.cellPositions[this.cursorCell * 2] - 22 * 3, GameAssets.originY + this.cellPositions[this.cursorCell * 2 + 1] - 4 * 3);
            }

            if (mode == 3 || mode == 4) {
                // The offsets (5 - bannerStep) * 19 and * 22 are positive only until bannerStep
                // reaches 5; after that both pieces stay in place.
                GameAssets.drawSpriteRow(g, 27, 2, GameAssets.originX, GameAssets.originY + 33 * 3 - (5 - bannerStep > 0 ? (5 - bannerStep) * 19 : 0), GameAssets.originX + 88 * 3, 0);
                GameAssets.sprites[27].drawSprite(g, mode == 4 ? 0 : 1, GameAssets.originX + 24 * 3, GameAssets.originY + 37 * 3 - (5 - bannerStep > 0 ? (5 - bannerStep) * 22 : 0));
            }

            if (infoShown) {
                drawCellRewards(g);
            }
        } else if (mode == 1) {
            drawPlayerRecord(g);
            if (infoShown) {
                drawRewardText(g);
            }
        }
    }

    /**
     * Draws the panel of the cell under the cursor: portrait, name frame, level pips, a marker
     * above the cell and four numbers. Each number is right-aligned, with its first glyph at x 216
     * and each next glyph 12 pixels further left.
     */
    private void drawCursorCellInfo(Graphics g) {
        for (int i = 0; i < 8; ++i) {
            if (i == this.cursorCell) {
                GameAssets.drawPortrait(g, this.cellCharacters[i], 1, GameAssets.originX + 8 * 3, GameAssets.originY + 18 * 3, true);
                GameAssets.sprites[26].drawSprite(g, this.cellCharacters[i], GameAssets.originX + 28 * 3, GameAssets.originY + 8 * 3);

                for (int j = 0; j < 4; ++j) {
                    // Four pips, filled (frame 6) for every j up to the character's level, so a
                    // level of 1 fills pips 0 and 1.
                    GameAssets.sprites[25].drawSprite(g, j <= CardHand.characterLevels[this.cellCharacters[i]] ? 6 : 7, GameAssets.originX + 12 * 3 + 6 * 3 * j, GameAssets.originY + 56 * 3);
                }
                GameAssets.sprites[3].drawSprite(g, 0, GameAssets.originX + this.cellPositions[i * 2] + 4 * 3, GameAssets.originY + this.cellPositions[i * 2 + 1] - 6 * 3);

                for (int j = 0; j < this.cellChipDigits[i][0]; ++j) {
                    GameAssets.sprites[8].drawSprite(g, this.cellChipDigits[i][j + 1], GameAssets.originX + 76 * 3 - 4 * 3 * (j + 1), GameAssets.originY + 22 * 3);
                }

                for (int j = 0; j < this.cellWinDigits[i][0]; ++j) {
                    GameAssets.sprites[8].drawSprite(g, this.cellWinDigits[i][j + 1], GameAssets.originX + 76 * 3 - 4 * 3 * (j + 1), GameAssets.originY + 28 * 3);
                }

                for (int j = 0; j < this.cellLossDigits[i][0]; ++j) {
                    GameAssets.sprites[8].drawSprite(g, this.cellLossDigits[i][j + 1], GameAssets.originX + 76 * 3 - 4 * 3 * (j + 1), GameAssets.originY + 34 * 3);
                }

                for (int j = 0; j < this.cellWinsNeededDigits[i][0]; ++j) {
                    GameAssets.sprites[8].drawSprite(g, this.cellWinsNeededDigits[i][j + 1], GameAssets.originX + 76 * 3 - 4 * 3 * (j + 1), GameAssets.originY + 40 * 3);
                }
            }
        }
    }

    /**
     * Overlays the two rewards of the cursor cell. Each pairCodes value packs group * 100 + row:
     * row selects the ruleTable entry, whose first value is the tile count, and group selects icon
     * frame 26 + group and the groupCosts row, so 203 means row 3, icon 28.
     */
    private void drawCellRewards(Graphics g) {
        GameMain.drawTiled(g, GameAssets.sprites[5], GameAssets.originX + 16 * 3, GameAssets.originY + 18 * 3, 54 * 3, 48 * 3);
        GameAssets.drawSpriteRow(g, 5, 9, GameAssets.originX + 16 * 3, GameAssets.originY + 18 * 3 + 24 * 3 - 2 * 3, GameAssets.originX + 16 * 3 + 54 * 3, 0);

        for (int i = 0; i < 2; ++i) {
            // Centres the tiles in the 162-pixel overlay: three 24-pixel tiles give (162 - 72) / 2
            // = 45.
            int offsetX = (54 * 3 - BattleData.ruleTable[BattleData.pairCodes[this.cursorCell * 2 + i] % 100][0] * 8 * 3) / 2;

            for (int j = 1; j < BattleData.ruleTable[BattleData.pairCodes[this.cursorCell * 2 + i] % 100][0] + 1; ++j) {
                GameAssets.sprites[29].drawSprite(g, BattleData.ruleTable[BattleData.pairCodes[this.cursorCell * 2 + i] % 100][j], GameAssets.originX + 16 * 3 + 2 * 3 + offsetX, GameAssets.originY + 18 * 3 + 1 * 3 + 22 * 3 * i);
                offsetX += 8 * 3;
            }

            GameAssets.sprites[29].drawSprite(g, 26, GameAssets.originX + 16 * 3 + 14 * 3, GameAssets.originY + 18 * 3 + 9 * 3 + 22 * 3 * i);
            GameAssets.sprites[29].drawSprite(g, 27 + BattleData.pairCodes[this.cursorCell * 2 + i] / 100 - 1, GameAssets.originX + 16 * 3 + 32 * 3, GameAssets.originY + 18 * 3 + 9 * 3 + 22 * 3 * i);
            GameAssets.sprites[28].drawSprite(g, 7, GameAssets.originX + 16 * 3 + 8 * 3, GameAssets.originY + 18 * 3 + 15 * 3 + 22 * 3 * i);
            GameAssets.sprites[28].drawSprite(g, 2, GameAssets.originX + 16 * 3 + 32 * 3, GameAssets.originY + 18 * 3 + 15 * 3 + 22 * 3 * i);
            // The cost is lowered by the cell's column-6 stat and floored at 0: 12 with 5 off
            // gives 7, and 3 with 5 off gives 0.
            int cost = BattleData.groupCosts[BattleData.pairCodes[this.cursorCell * 2 + i] / 100 - 1][1 + i];
            if (cost - GameAssets.charStats[this.cursorCell][6] > 0) {
                cost -= GameAssets.charStats[this.cursorCell][6];
            } else {
                cost = 0;
            }

            // Centres one or two digits in a 24-pixel slot: one digit is offset 6 pixels, two
            // digits 0. Only tens and units are drawn.
            int digitCount = String.valueOf(cost).length();
            int digitOffset = (8 * 3 - digitCount * 4 * 3) / 2;
            if (cost >= 10) {
                GameAssets.sprites[8].drawSprite(g, cost / 10, GameAssets.originX + 16 * 3 + 24 * 3 + digitOffset, GameAssets.originY + 18 * 3 + 15 * 3 + 22 * 3 * i);
            }

            GameAssets.sprites[8].drawSprite(g, cost % 10, GameAssets.originX + 16 * 3 + 24 * 3 + digitOffset + (cost >= 10 ? 4 * 3 : 0), GameAssets.originY + 18 * 3 + 15 * 3 + 22 * 3 * i);
            // Marks the entry when rewardRows[11 + row][0] has reached the entry's group.
            if (GameAssets.rewardRows[11 + BattleData.pairCodes[this.cursorCell * 2 + i] % 100][0] >= BattleData.pairCodes[this.cursorCell * 2 + i] / 100) {
                GameAssets.sprites[29].drawSprite(g, 31, GameAssets.originX + 16 * 3 + 2 * 3, GameAssets.originY + 18 * 3 + 1 * 3 + 22 * 3 * i);
            }
        }

    }

    /**
     * Draws the player's portrait and name, five right-aligned number rows from y 66 to 138, and
     * the tiles of the current reward entry.
     */
    private void drawPlayerRecord(Graphics g) {
        GameAssets.drawPortrait(g, GameAssets.playerRecord[0], 1, GameAssets.originX + 8 * 3, GameAssets.originY + 18 * 3, true);
        GameAssets.sprites[26].drawSprite(g, GameAssets.playerRecord[0], GameAssets.originX + 28 * 3, GameAssets.originY + 8 * 3);

        int i;
        for (i = 0; i < this.playerChipDigits[0]; ++i) {
            GameAssets.sprites[8].drawSprite(g, this.playerChipDigits[i + 1], GameAssets.originX + 76 * 3 - 4 * 3 * (i + 1), GameAssets.originY + 22 * 3);
        }

        for (i = 0; i < this.playerWinDigits[0]; ++i) {
            GameAssets.sprites[8].drawSprite(g, this.playerWinDigits[i + 1], GameAssets.originX + 76 * 3 - 4 * 3 * (i + 1), GameAssets.originY + 28 * 3);
        }

        for (i = 0; i < this.playerLossDigits[0]; ++i) {
            GameAssets.sprites[8].drawSprite(g, this.playerLossDigits[i + 1], GameAssets.originX + 76 * 3 - 4 * 3 * (i + 1), GameAssets.originY + 34 * 3);
        }

        for (i = 0; i < this.playerPlayedDigits[0]; ++i) {
            GameAssets.sprites[8].drawSprite(g, this.playerPlayedDigits[i + 1], GameAssets.originX + 76 * 3 - 4 * 3 * (i + 1), GameAssets.originY + 40 * 3);
        }

        for (i = 0; i < this.playerStreakDigits[0]; ++i) {
            GameAssets.sprites[8].drawSprite(g, this.playerStreakDigits[i + 1], GameAssets.originX + 76 * 3 - 4 * 3 * (i + 1), GameAssets.originY + 46 * 3);
        }

        // Number of tiles shown; three placeholder tiles while the entry is still locked
        i = GameAssets.rewardRows[11 + this.rewardIndex][0] == 0 ? 3 : BattleData.ruleTable[this.rewardIndex][0];
        // Centres i tiles of 24 pixels in 264; three tiles start at (264 - 72) / 2 = 96, and the
        // panel behind them extends 6 pixels past each end.
        int x = (88 * 3 - i * 8 * 3) / 2;
        GameAssets.drawPanel(g, 28, 10, GameAssets.originX + x - 2 * 3, GameAssets.originY + 66 * 3, i * 8 * 3 + 4 * 3);
        int j;
        if (GameAssets.rewardRows[11 + this.rewardIndex][0] == 0) {
            for (j = 0; j < 3; ++j) {
                GameAssets.sprites[29].drawSprite(g, 32, GameAssets.originX + x, GameAssets.originY + 64 * 3);
                x += 8 * 3;
            }
        } else {
            for (j = 1; j < BattleData.ruleTable[this.rewardIndex][0] + 1; ++j) {
                GameAssets.sprites[29].drawSprite(g, BattleData.ruleTable[this.rewardIndex][j], GameAssets.originX + x, GameAssets.originY + 64 * 3);
                x += 8 * 3;
            }
        }

        GameAssets.sprites[29].drawSprite(g, 29, GameAssets.originX + 38 * 3, GameAssets.originY + 58 * 3);
        GameAssets.sprites[29].drawSprite(g, 30, GameAssets.originX + 38 * 3, GameAssets.originY + 72 * 3);
        // The slider sits 30 pixels left of the tiles and is animated by frameCount.
        GameAssets.drawSlider(g, GameAssets.originX + (88 * 3 - i * 8 * 3) / 2 - 10 * 3, GameAssets.originY + 64 * 3, true, true, i * 8 * 3 + 4 * 3, this.frameCount);
    }

    /**
     * Text overlay of the record page: the icon for the entry's stored progress value, then one
     * page of its wrapped text.
     */
    private void drawRewardText(Graphics g) {
        GameMain.drawTiled(g, GameAssets.sprites[5], GameAssets.originX + 16 * 3, GameAssets.originY + 18 * 3, 54 * 3, 48 * 3);
        GameAssets.sprites[29].drawSprite(g, 26, GameAssets.originX + 31 * 3, GameAssets.originY + 20 * 3);
        GameAssets.sprites[29].drawSprite(g, 27 + GameAssets.rewardRows[11 + this.rewardIndex][0] - 1, GameAssets.originX + 47 * 3, GameAssets.originY + 20 * 3);
        this.drawTextPage(g, this.rewardLines, this.linesPerPage, GameAssets.originX + 22 * 3, GameAssets.originY + 30 * 3);
    }

    /**
     * Draws up to count lines starting at scrollOffset and skips positions past the end. It adds
     * an up arrow when earlier lines exist and a down arrow when rewardLines has lines beyond this
     * page.
     */
    private void drawTextPage(Graphics g, String[] lines, int count, int x, int y) {
        GameMain.setClipToScreen(g);
        GameMain.setColorValue(g, 0);

        for (int i = 0; i < count; ++i) {
            if (this.scrollOffset + i < lines.length) {
                GameMain.drawText(g, lines[this.scrollOffset + i], x, y + i * this.lineHeight);
            }
        }

        if (this.scrollOffset != 0) {
            GameAssets.sprites[2].drawSprite(g, 4, GameAssets.originX + 64 * 3, GameAssets.originY + 54 * 3);
        }

        if (this.scrollOffset + this.linesPerPage < this.rewardLines.length) {
            GameAssets.sprites[2].drawSprite(g, 5, GameAssets.originX + 64 * 3, GameAssets.originY + 58 * 3);
        }

    }

    /**
     * Applies the pending key to this screen's state and always clears the key afterwards; step
     * calls it only while exitAction is neither 1 nor 2.
     */
    private void handleInput() {
        if (mode == 3 || mode == 4) {
            // In the banner modes, the screen ends only when navAction and softKey are both
            // non-zero at once.
            if (GameMain.navAction != 0 && GameMain.softKey != 0) {
                exitAction = 1;
            }
        } else {
            // Soft key -6 opens the pause menu on the map. On the record page it toggles the text
            // of an entry whose stored progress is above 0, rewrapping it to 132 pixels each time
            // it opens.
            if (GameMain.softKey == -6) {
                if (mode == 0) {
                    exitAction = 1;
                } else if (mode == 1) {
                    if (GameAssets.rewardRows[11 + this.rewardIndex][0] > 0) {
                        infoShown = !infoShown;
                        if (infoShown) {
                            rewardLines = GameMain.wrapText(rewardText(this.rewardIndex), 44 * 3);
                        }
                    } else {
                        infoShown = false;
                    }
                }
            } else if (GameMain.softKey == -7) {
                exitAction = 2;
            } else if (GameMain.softKey == Canvas.KEY_NUM0) {
                // Key 0 toggles the rewards overlay on the map.
                if (mode != 1) {
                    infoShown = !infoShown;
                }
            } else if (mode == 1) {
                switch (GameMain.navAction) {
                    case Canvas.UP:
                    case Canvas.LEFT:
                        if (GameMain.navAction == Canvas.UP && infoShown) {
                            // Pages back by linesPerPage, clamped at 0.
                            scrollOffset = scrollOffset > linesPerPage ? scrollOffset - linesPerPage : 0;
                        } else {
                            infoShown = false;
                            // Closes the text and steps to the previous entry; adding 11 before
                            // the modulo turns 0 into 10.
                            rewardIndex = (--rewardIndex + 11) % 11;
                        }
                        break;
                    case Canvas.RIGHT:
                    case Canvas.DOWN:
                        if (GameMain.navAction == Canvas.DOWN && infoShown) {
                            // Pages forward only while the new first line still exists: with 10
                            // lines and 6 per page, the offset goes from 0 to 6 and then stays.
                            scrollOffset = scrollOffset + linesPerPage < rewardLines.length ? scrollOffset + linesPerPage : scrollOffset;
                        } else {
                            infoShown = false;
                            rewardIndex = (++rewardIndex) % 11;
                        }
                        break;
                    case Canvas.FIRE:
                        if (GameAssets.rewardRows[11 + this.rewardIndex][0] > 0) {
                            infoShown = !infoShown;
                            if (infoShown) {
                                rewardLines = GameMain.wrapText(rewardText(this.rewardIndex), 44 * 3);
                            }
                        } else {
                            infoShown = false;
                        }
                }
            } else if (!infoShown) {
                // A neighbour value of 10 marks "no cell in that direction"
                switch (GameMain.navAction) {
                    case Canvas.UP:
                        if (cursorMoves[pickStartCell][cursorCell][0] != 10) {
                            cursorCell = cursorMoves[pickStartCell][cursorCell][0];
                        }
                        beatenNoticeShown = false;
                        break;
                    case Canvas.LEFT:
                        if (cursorMoves[pickStartCell][cursorCell][2] != 10) {
                            cursorCell = cursorMoves[pickStartCell][cursorCell][2];
                        }
                        beatenNoticeShown = false;
                        break;
                    case Canvas.RIGHT:
                        if (cursorMoves[pickStartCell][cursorCell][3] != 10) {
                            cursorCell = cursorMoves[pickStartCell][cursorCell][3];
                        }
                        beatenNoticeShown = false;
                        break;
                    case Canvas.DOWN:
                        if (cursorMoves[pickStartCell][cursorCell][1] != 10) {
                            cursorCell = cursorMoves[pickStartCell][cursorCell][1];
                        }
                        beatenNoticeShown = false;
                        break;
                    case Canvas.FIRE:
                        // FIRE on a cell whose column-1 stat is 0 or below only shows the notice.
                        if (GameAssets.charStats[cursorCell][1] <= 0) {
                            beatenNoticeShown = true;
                        } else {
                            beatenNoticeShown = false;
                            // While picking, FIRE on another cell toggles its mark. pickedCount,
                            // the frame (0 or 3) and the character's state (-1 or 0) flip
                            // together, and a second mark sets opponentsPicked.
                            if (picking && pickStartCell != cursorCell) {
                                pickedCount += cellFrames[cursorCell] == 0 ? 1 : -1;
                                cellFrames[cursorCell] = cellFrames[cursorCell] == 0 ? 3 : 0;
                                GameAssets.gameState.characterStates[cellCharacters[cursorCell]] = GameAssets.gameState.characterStates[cellCharacters[cursorCell]] == -1 ? 0 : -1;
                                if (pickedCount >= 2) {
                                    opponentsPicked = true;
                                }
                            } else {
                                // When not picking, or on the start cell itself, FIRE starts
                                // picking from the cursor cell or cancels picking through
                                // clearPicks.
                                picking = !picking;
                                if (picking) {
                                    startPicking(this.cursorCell);
                                } else {
                                    clearPicks();
                                }
                            }
                        }
                }
            }
        }

        GameMain.clearKeyInput();
    }

    /**
     * Builds the sentence for reward entry 0 to 10 from fixed text pieces and columns 1 to 3 of
     * rewardRows[11 * level + reward]. Entries 4 and 5 are plain text, and any other index yields
     * an empty string.
     */
    private static String rewardText(int reward) {
        String text = "";
        switch (reward) {
            case 0:
                text = GameAssets.texts[31] + GameAssets.rewardRows[11 * GameAssets.gameState.level + reward][1] + GameAssets.texts[32] + GameAssets.rewardRows[11 * GameAssets.gameState.level + reward][2] + GameAssets.texts[33];
                break;
            case 1:
                text = GameAssets.texts[34] + GameAssets.rewardRows[11 * GameAssets.gameState.level + reward][1] + GameAssets.texts[32] + GameAssets.rewardRows[11 * GameAssets.gameState.level + reward][2] + GameAssets.texts[33];
                break;
            case 2:
                text = GameAssets.texts[35] + GameAssets.rewardRows[11 * GameAssets.gameState.level + reward][1] + GameAssets.texts[32] + GameAssets.rewardRows[11 * GameAssets.gameState.level + reward][2] + GameAssets.texts[33];
                break;
            case 3:
                text = GameAssets.texts[36] + GameAssets.rewardRows[11 * GameAssets.gameState.level + reward][2] + GameAssets.texts[37];
                break;
            case 4:
                text = GameAssets.texts[38];
                break;
            case 5:
                text = GameAssets.texts[39];
                break;
            case 6:
                text = GameAssets.texts[40] + GameAssets.rewardRows[11 * GameAssets.gameState.level + reward][1] + GameAssets.texts[41];
                break;
            case 7:
                text = GameAssets.texts[42] + GameAssets.rewardRows[11 * GameAssets.gameState.level + reward][3] + GameAssets.texts[43] + GameAssets.rewardRows[11 * GameAssets.gameState.level + reward][1] + GameAssets.texts[44] + GameAssets.rewardRows[11 * GameAssets.gameState.level + reward][2] + GameAssets.texts[45];
                break;
            case 8:
                text = GameAssets.texts[46] + GameAssets.rewardRows[11 * GameAssets.gameState.level + reward][2] + GameAssets.texts[47];
                break;
            case 9:
                text = GameAssets.texts[46] + GameAssets.rewardRows[11 * GameAssets.gameState.level + reward][1] + GameAssets.texts[48];
                break;
            case 10:
                text = GameAssets.texts[49] + GameAssets.rewardRows[11 * GameAssets.gameState.level + reward][3] + GameAssets.texts[50];
        }

        return text;
    }

    /**
     * Called right after picking is set, so each cell gets its pickFrames value for this start
     * cell. Cells with a column-1 stat at 0 or below take frame 4, and the start cell's character
     * gets state 0.
     */
    private void startPicking(int cell) {
        pickedCount = 0;

        for (int i = 0; i < 8; ++i) {
            cellFrames[i] = picking ? pickFrames[cell][i] : 0;
            if (GameAssets.charStats[i][1] <= 0) {
                cellFrames[i] = 4;
            }
        }
        pickStartCell = cell;
        GameAssets.gameState.characterStates[cellCharacters[cell]] = 0;
    }

    /**
     * Returns to free movement: pickStartCell 8 selects the unrestricted cursorMoves row, every
     * character state other than 1 goes back to -1, and cell frames become 0 or 4.
     */
    private void clearPicks() {
        opponentsPicked = false;
        picking = false;
        pickedCount = 0;
        pickStartCell = 8;
        cursorCell = 0;

        for (int i = 0; i < 9; ++i) {
            if (GameAssets.gameState.characterStates[i] != 1) {
                GameAssets.gameState.characterStates[i] = -1;
            }
        }

        for (int j = 0; j < 8; ++j) {
            cellFrames[j] = GameAssets.charStats[j][1] <= 0 ? 4 : 0;
        }
    }

    /**
     * Sets the command labels and music for the mode, then polls every 150 ms until it returns a
     * next screen or null.
     */
    public final GameMain step() throws Exception {
        switch (mode) {
            case 0:
                super.setCommandLabels(GameAssets.texts[52], GameAssets.texts[51]);
                break;
            case 1:
                super.setCommandLabels(GameAssets.texts[55], GameAssets.texts[51]);
                break;
            case 3:
            case 4:
                // Modes 3 and 4 call endRun once before the loop and start the banner from 0.
                GameAssets.endRun();
                super.setCommandLabels(GameAssets.texts[56], "");
                bannerStep = 0;
        }

        active = true;
        scrollOffset = 0;
        if (mode == 0) {
            GameAssets.sounds[2].play(0);
        } else if (mode == 3) {
            MidiPlayer.stopCurrent();
            GameAssets.sounds[4].play(1);
        } else if (mode == 4) {
            MidiPlayer.stopCurrent();
            GameAssets.sounds[5].play(1);
        }

        MenuScreen dialog;
        ChoiceDialog choice;
        exitAction = 0;

        while (true) {
            switch (mode) {
                case 3:
                case 4:
                    // The counter stops at 10, though paint needs only 5 steps to settle the
                    // banner.
                    if (bannerStep < 10) {
                        ++bannerStep;
                    }
                    break;
            }

            ++frameCount;
            GameMain.waitFrame(150L);

            if (exitAction == 1) {
                // The banner modes go straight to the main menu. Elsewhere the pause menu
                // (MenuScreen mode 3) runs until it returns, and its closing item decides: 10 goes
                // to the main menu, and anything else resumes the map.
                if (mode == 3 || mode == 4) {
                    return new MenuScreen(1);
                }
                dialog = new MenuScreen(3);
                GameMain.clearKeyInput();
                GameMain.startScreen(dialog);
                if (dialog.selectedItem() == 10) {
                    return new MenuScreen(1);
                }
                exitAction = 0;
                MidiPlayer.setAutoReplay(true);
            } else {
                if (exitAction == 2) {
                    // Soft key -7 on the record page returns null to whatever started it; on the
                    // map it goes to the main menu.
                    if (mode == 1) {
                        return null;
                    }
                    return new MenuScreen(1);
                }

                handleInput();
                // Two marked neighbours bring up a confirmation dialog. Value 3 drops the marks
                // and keeps the map; any other value resets the game state, stops the music and
                // starts the battle.
                if (opponentsPicked) {
                    choice = new ChoiceDialog(8, 4, 19);
                    choice.parentScreen = this;
                    GameMain.clearKeyInput();
                    GameMain.startScreen(choice);
                    if (choice.getSelectedValue() == 3) {
                        clearPicks();
                    } else {
                        GameAssets.gameState.reset();
                        MidiPlayer.stopCurrent();
                        return new BattleScreen(true);
                    }
                }
            }
        }
    }
}
