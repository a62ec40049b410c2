package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Board screen (modes 0, 3 and 4) and item list screen (mode 1).
 */
public final class StoryMapScreen extends GameMain {
    private volatile int result;
    private int frameCount = 0;
    private int slideStep = 0;
    private int mode;
    private boolean active = false;
    public int scrollOffset;
    private int[] menuIds;
    private String[] texts;
    public int lineHeight = getFontHeight(true);
    public int linesPerPage = 84 / this.lineHeight;
    private int menuIndex;
    private int[] cellNumbers = new int[]{-1, -1, -1, -1, -1, -1, -1, 8};
    private int[][] candidates = new int[][]{{2, 0, 1, 1, 0, 1, 1, 1}, {0, 2, 0, 1, 1, 0, 1, 1}, {1, 0, 2, 0, 1, 1, 0, 1}, {1, 1, 0, 2, 1, 1, 1, 0}, {0, 1, 1, 1, 2, 0, 1, 1}, {1, 0, 1, 1, 0, 2, 0, 1}, {1, 1, 0, 1, 1, 0, 2, 0}, {1, 1, 1, 0, 1, 1, 0, 2}};
    public static final int[][] EMPTY_GRID = new int[][]{{4, 1}, {5, 0, 2}, {6, 1, 3}, {7, 2}, {0, 5}, {1, 4, 6}, {2, 5, 7}, {3, 6}};
    private int[] cellMarks = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
    private final int[] cellPositions = new int[]{30, 186, 84, 186, 138, 186, 192, 186, 30, 228, 84, 228, 138, 228, 192, 228};
    private boolean hintShown = false;
    private boolean detailOpen = false;
    private boolean finished = false;
    private boolean pencilMode = false;
    private int wrongCount = 0;
    private int activeRow = 8;
    private int cursorCell = 0;
    private char[][][] neighbors = new char[][][]{{{10, 4, 10, 1}, {10, 10, 0, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {0, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}}, {{10, 10, 10, 1}, {10, 5, 0, 2}, {10, 10, 1, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {1, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}}, {{10, 10, 10, 10}, {10, 10, 10, 2}, {10, 6, 1, 3}, {10, 10, 2, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {2, 10, 10, 10}, {10, 10, 10, 10}}, {{10, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 3}, {10, 7, 2, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {3, 10, 10, 10}}, {{10, 4, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {0, 10, 10, 5}, {10, 10, 4, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}}, {{10, 10, 10, 10}, {10, 5, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 5}, {1, 10, 4, 6}, {10, 10, 5, 10}, {10, 10, 10, 10}}, {{10, 10, 10, 10}, {10, 10, 10, 10}, {10, 6, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 6}, {2, 10, 5, 7}, {10, 10, 6, 10}}, {{10, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {10, 7, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 10}, {10, 10, 10, 7}, {3, 10, 6, 10}}, {{10, 4, 10, 1}, {10, 5, 0, 2}, {10, 6, 1, 3}, {10, 7, 2, 10}, {0, 10, 10, 5}, {1, 10, 4, 6}, {2, 10, 5, 7}, {3, 10, 6, 10}}};
    private int[] cluesA;
    private int[] cluesB;
    private int[] cluesC;
    private int[] cluesD;
    private byte[][] patternsA;
    private byte[][] patternsB;
    private byte[][] patternsC;
    private byte[][] patternsD;
    private int bankIndex1;
    private int bankIndex2;
    private int bankIndex3;
    private int bankIndex4;
    private int bankIndex5;
    private byte[] digitsData1;
    private byte[] digitsData2;
    private byte[] digitsData3;
    private byte[] digitsData4;
    private byte[] digitsData5;

    public StoryMapScreen(int mode) throws Exception {
        this.mode = mode;
        GameAssets.setLevel(BattleData.levelId);
        switch (this.mode) {
            case 0:
            case 3:
            case 4:
                menuIds = new int[]{1, 2, 3, 5, 8};
                GameAssets.gameState.characterStates[GameAssets.achievements[0]] = 1;
                resetBoard();
                initBoard();
                loadData();
                break;
            case 1:
                menuIds = new int[]{1, 2, 3, 4, 6};
                loadData();
                break;
        }
    }

    private void loadData() {
        if (mode == 0 || mode == 3 || mode == 4) {
            this.cluesA = new int[8];
            this.cluesB = new int[8];
            this.cluesC = new int[8];
            this.cluesD = new int[8];

            for (int j = 0; j < 8; ++j) {
                this.cluesA[j] = GameAssets.charStats[j][1];
                this.cluesB[j] = GameAssets.charStats[j][2];
                this.cluesC[j] = GameAssets.charStats[j][3];
                this.cluesD[j] = GameAssets.charStats[j][5];
            }

            patternsA = new byte[8][9];
            patternsB = new byte[8][5];
            patternsC = new byte[8][5];
            patternsD = new byte[8][4];

            for (int i = 0; i < 8; ++i) {
                patternsA[i] = GameAssets.loadDigits(cluesA[i], 9, false);
                patternsB[i] = GameAssets.loadDigits(cluesB[i], 5, false);
                patternsC[i] = GameAssets.loadDigits(cluesC[i], 5, false);
                patternsD[i] = GameAssets.loadDigits(cluesD[i], 4, false);
            }
        } else {
            this.bankIndex1 = GameAssets.achievements[1];
            this.bankIndex2 = GameAssets.achievements[2];
            this.bankIndex3 = GameAssets.achievements[3];
            this.bankIndex4 = GameAssets.achievements[4];
            this.bankIndex5 = GameAssets.achievements[5];
            this.digitsData1 = new byte[9];
            this.digitsData2 = new byte[5];
            this.digitsData3 = new byte[5];
            this.digitsData4 = new byte[5];
            this.digitsData5 = new byte[4];

            this.digitsData1 = GameAssets.loadDigits(bankIndex1, 9, false);
            this.digitsData2 = GameAssets.loadDigits(bankIndex2, 5, false);
            this.digitsData3 = GameAssets.loadDigits(bankIndex3, 5, false);
            this.digitsData4 = GameAssets.loadDigits(bankIndex4, 5, false);
            this.digitsData5 = GameAssets.loadDigits(bankIndex5, 4, false);
        }
    }

    private void initBoard() {
        // A first value of -1 means no layout has been stored yet: roll a new one and save it
        if (GameAssets.charStats[0][0] == -1) {
            for (int i = 0; i < 7; ++i) {
                int roll = GameMain.randomRange(0, 8);
                if (cellNumbers[i] != -1 || containsDigit(roll) || GameAssets.gameState.characterStates[roll] != -1) {
                    --i;
                    continue;
                }
                cellNumbers[i] = roll;
            }
            for (int i = 0; i < 8; ++i) {
                GameAssets.charStats[i][0] = cellNumbers[i];
            }
            GameAssets.persist(true);
        } else {
            for (int i = 0; i < 8; ++i) {
                cellNumbers[i] = GameAssets.charStats[i][0];
            }
        }
    }

    private boolean containsDigit(int n) {
        for (int k = 0; k < 7; ++k) {
            if (n == cellNumbers[k]) return true;
        }
        return false;
    }

    public final void paint(Graphics g) {
        if (!active) return;

        GameAssets.fillRect(g, 0xfaf7d3, GameAssets.originX, GameAssets.originY, 264, 264);
        GameAssets.drawFrame(g, false, true, false);

        int i;
        for (i = 0; i < this.menuIds.length; ++i) {
            GameAssets.drawPanel(g, 28, 10, GameAssets.originX + 38 * 3, GameAssets.originY + 22 * 3 + 18 * i, 40 * 3);
            GameAssets.sprites[28].drawSprite(g, this.menuIds[i], GameAssets.originX + 38 * 3, GameAssets.originY + 22 * 3 + 18 * i);
        }

        if (mode == 0 || mode == 3 || mode == 4) {
            for (i = 0; i < 8; ++i) {
                GameAssets.sprites[25].drawSprite(g, cellMarks[i], GameAssets.originX + this.cellPositions[i * 2], GameAssets.originY + this.cellPositions[i * 2 + 1]);
                if (GameAssets.charStats[i][5] <= 0) {
                    GameAssets.sprites[25].drawSprite(g, 5, GameAssets.originX + 2 * 3 + this.cellPositions[i * 2], GameAssets.originY + this.cellPositions[i * 2 + 1] - 2 * 3);
                }
            }
            this.drawCellDetails(g);
            if (hintShown) {
                GameAssets.sprites[28].drawSprite(g, 0, GameAssets.originX + this.cellPositions[this.cursorCell * 2] - 22 * 3, GameAssets.originY + this.cellPositions[this.cursorCell * 2 + 1] - 4 * 3);
            }

            if (mode == 3 || mode == 4) {
                GameAssets.drawSpriteRow(g, 27, 2, GameAssets.originX, GameAssets.originY + 33 * 3 - (5 - slideStep > 0 ? (5 - slideStep) * 19 : 0), GameAssets.originX + 88 * 3, 0);
                GameAssets.sprites[27].drawSprite(g, mode == 4 ? 0 : 1, GameAssets.originX + 24 * 3, GameAssets.originY + 37 * 3 - (5 - slideStep > 0 ? (5 - slideStep) * 22 : 0));
            }

            if (detailOpen) {
                drawChoicePopup(g);
            }
        } else if (mode == 1) {
            drawBankPanel(g);
            if (detailOpen) {
                drawHelpPanel(g);
            }
        }
    }

    private void drawCellDetails(Graphics g) {
        for (int i = 0; i < 8; ++i) {
            if (i == this.cursorCell) {
                GameAssets.drawFighter(g, this.cellNumbers[i], 1, GameAssets.originX + 8 * 3, GameAssets.originY + 18 * 3, true);
                GameAssets.sprites[26].drawSprite(g, this.cellNumbers[i], GameAssets.originX + 28 * 3, GameAssets.originY + 8 * 3);

                for (int j = 0; j < 4; ++j) {
                    GameAssets.sprites[25].drawSprite(g, j <= CardHand.characterLevels[this.cellNumbers[i]] ? 6 : 7, GameAssets.originX + 12 * 3 + 6 * 3 * j, GameAssets.originY + 56 * 3);
                }
                GameAssets.sprites[3].drawSprite(g, 0, GameAssets.originX + this.cellPositions[i * 2] + 4 * 3, GameAssets.originY + this.cellPositions[i * 2 + 1] - 6 * 3);

                for (int j = 0; j < this.patternsA[i][0]; ++j) {
                    GameAssets.sprites[8].drawSprite(g, this.patternsA[i][j + 1] + 0, GameAssets.originX + 76 * 3 - 4 * 3 * (j + 1), GameAssets.originY + 22 * 3);
                }

                for (int j = 0; j < this.patternsB[i][0]; ++j) {
                    GameAssets.sprites[8].drawSprite(g, this.patternsB[i][j + 1] + 0, GameAssets.originX + 76 * 3 - 4 * 3 * (j + 1), GameAssets.originY + 28 * 3);
                }

                for (int j = 0; j < this.patternsC[i][0]; ++j) {
                    GameAssets.sprites[8].drawSprite(g, this.patternsC[i][j + 1] + 0, GameAssets.originX + 76 * 3 - 4 * 3 * (j + 1), GameAssets.originY + 34 * 3);
                }

                for (int j = 0; j < this.patternsD[i][0]; ++j) {
                    GameAssets.sprites[8].drawSprite(g, this.patternsD[i][j + 1] + 0, GameAssets.originX + 76 * 3 - 4 * 3 * (j + 1), GameAssets.originY + 40 * 3);
                }
            }
        }
    }

    private void drawChoicePopup(Graphics g) {
        GameMain.drawTiled(g, GameAssets.sprites[5], GameAssets.originX + 16 * 3, GameAssets.originY + 18 * 3, 54 * 3, 48 * 3);
        GameAssets.drawSpriteRow(g, 5, 9, GameAssets.originX + 16 * 3, GameAssets.originY + 18 * 3 + 24 * 3 - 2 * 3, GameAssets.originX + 16 * 3 + 54 * 3, 0);

        for (int i = 0; i < 2; ++i) {
            int offsetX = (54 * 3 - BattleData.ruleTable[BattleData.pairCodes[this.cursorCell * 2 + i] % 100][0] * 8 * 3) / 2;

            for (int j = 1; j < BattleData.ruleTable[BattleData.pairCodes[this.cursorCell * 2 + i] % 100][0] + 1; ++j) {
                GameAssets.sprites[29].drawSprite(g, BattleData.ruleTable[BattleData.pairCodes[this.cursorCell * 2 + i] % 100][j], GameAssets.originX + 16 * 3 + 2 * 3 + offsetX, GameAssets.originY + 18 * 3 + 1 * 3 + 22 * 3 * i);
                offsetX += 8 * 3;
            }

            GameAssets.sprites[29].drawSprite(g, 26, GameAssets.originX + 16 * 3 + 14 * 3, GameAssets.originY + 18 * 3 + 9 * 3 + 22 * 3 * i);
            GameAssets.sprites[29].drawSprite(g, 27 + BattleData.pairCodes[this.cursorCell * 2 + i] / 100 - 1, GameAssets.originX + 16 * 3 + 32 * 3, GameAssets.originY + 18 * 3 + 9 * 3 + 22 * 3 * i);
            GameAssets.sprites[28].drawSprite(g, 7, GameAssets.originX + 16 * 3 + 8 * 3, GameAssets.originY + 18 * 3 + 15 * 3 + 22 * 3 * i);
            GameAssets.sprites[28].drawSprite(g, 2, GameAssets.originX + 16 * 3 + 32 * 3, GameAssets.originY + 18 * 3 + 15 * 3 + 22 * 3 * i);
            int cost = BattleData.groupCosts[BattleData.pairCodes[this.cursorCell * 2 + i] / 100 - 1][1 + i];
            if (cost - GameAssets.charStats[this.cursorCell][6] > 0) {
                cost -= GameAssets.charStats[this.cursorCell][6];
            } else {
                cost = 0;
            }

            int digitCount = String.valueOf(cost).length();
            int digitOffset = (8 * 3 - digitCount * 4 * 3) / 2;
            if (cost >= 10) {
                GameAssets.sprites[8].drawSprite(g, cost / 10, GameAssets.originX + 16 * 3 + 24 * 3 + digitOffset, GameAssets.originY + 18 * 3 + 15 * 3 + 22 * 3 * i);
            }

            GameAssets.sprites[8].drawSprite(g, cost % 10, GameAssets.originX + 16 * 3 + 24 * 3 + digitOffset + (cost >= 10 ? 4 * 3 : 0), GameAssets.originY + 18 * 3 + 15 * 3 + 22 * 3 * i);
            if (GameAssets.tableData[11 + BattleData.pairCodes[this.cursorCell * 2 + i] % 100][0] >= BattleData.pairCodes[this.cursorCell * 2 + i] / 100) {
                GameAssets.sprites[29].drawSprite(g, 31, GameAssets.originX + 16 * 3 + 2 * 3, GameAssets.originY + 18 * 3 + 1 * 3 + 22 * 3 * i);
            }
        }

    }

    private void drawBankPanel(Graphics g) {
        GameAssets.drawFighter(g, GameAssets.achievements[0], 1, GameAssets.originX + 8 * 3, GameAssets.originY + 18 * 3, true);
        GameAssets.sprites[26].drawSprite(g, GameAssets.achievements[0], GameAssets.originX + 28 * 3, GameAssets.originY + 8 * 3);

        int i;
        for (i = 0; i < this.digitsData1[0]; ++i) {
            GameAssets.sprites[8].drawSprite(g, this.digitsData1[i + 1] + 0, GameAssets.originX + 76 * 3 - 4 * 3 * (i + 1), GameAssets.originY + 22 * 3);
        }

        for (i = 0; i < this.digitsData2[0]; ++i) {
            GameAssets.sprites[8].drawSprite(g, this.digitsData2[i + 1] + 0, GameAssets.originX + 76 * 3 - 4 * 3 * (i + 1), GameAssets.originY + 28 * 3);
        }

        for (i = 0; i < this.digitsData3[0]; ++i) {
            GameAssets.sprites[8].drawSprite(g, this.digitsData3[i + 1] + 0, GameAssets.originX + 76 * 3 - 4 * 3 * (i + 1), GameAssets.originY + 34 * 3);
        }

        for (i = 0; i < this.digitsData4[0]; ++i) {
            GameAssets.sprites[8].drawSprite(g, this.digitsData4[i + 1] + 0, GameAssets.originX + 76 * 3 - 4 * 3 * (i + 1), GameAssets.originY + 40 * 3);
        }

        for (i = 0; i < this.digitsData5[0]; ++i) {
            GameAssets.sprites[8].drawSprite(g, this.digitsData5[i + 1] + 0, GameAssets.originX + 76 * 3 - 4 * 3 * (i + 1), GameAssets.originY + 46 * 3);
        }

        // Number of tiles shown; three placeholder tiles while the entry is still locked
        i = GameAssets.tableData[11 + this.menuIndex][0] == 0 ? 3 : BattleData.ruleTable[this.menuIndex][0];
        int x = (88 * 3 - i * 8 * 3) / 2;
        GameAssets.drawPanel(g, 28, 10, GameAssets.originX + x - 2 * 3, GameAssets.originY + 66 * 3, i * 8 * 3 + 4 * 3);
        int j;
        if (GameAssets.tableData[11 + this.menuIndex][0] == 0) {
            for (j = 0; j < 3; ++j) {
                GameAssets.sprites[29].drawSprite(g, 32, GameAssets.originX + x, GameAssets.originY + 64 * 3);
                x += 8 * 3;
            }
        } else {
            for (j = 1; j < BattleData.ruleTable[this.menuIndex][0] + 1; ++j) {
                GameAssets.sprites[29].drawSprite(g, BattleData.ruleTable[this.menuIndex][j], GameAssets.originX + x, GameAssets.originY + 64 * 3);
                x += 8 * 3;
            }
        }

        GameAssets.sprites[29].drawSprite(g, 29, GameAssets.originX + 38 * 3, GameAssets.originY + 58 * 3);
        GameAssets.sprites[29].drawSprite(g, 30, GameAssets.originX + 38 * 3, GameAssets.originY + 72 * 3);
        GameAssets.drawSlider(g, GameAssets.originX + (88 * 3 - i * 8 * 3) / 2 - 10 * 3, GameAssets.originY + 64 * 3, true, true, i * 8 * 3 + 4 * 3, this.frameCount);
    }

    private void drawHelpPanel(Graphics g) {
        GameMain.drawTiled(g, GameAssets.sprites[5], GameAssets.originX + 16 * 3, GameAssets.originY + 18 * 3, 54 * 3, 48 * 3);
        GameAssets.sprites[29].drawSprite(g, 26, GameAssets.originX + 31 * 3, GameAssets.originY + 20 * 3);
        GameAssets.sprites[29].drawSprite(g, 27 + GameAssets.tableData[11 + this.menuIndex][0] - 1, GameAssets.originX + 47 * 3, GameAssets.originY + 20 * 3);
        this.drawTextPage(g, this.texts, this.linesPerPage, GameAssets.originX + 22 * 3, GameAssets.originY + 30 * 3);
    }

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

        if (this.scrollOffset + this.linesPerPage < this.texts.length) {
            GameAssets.sprites[2].drawSprite(g, 5, GameAssets.originX + 64 * 3, GameAssets.originY + 58 * 3);
        }

    }

    private void handleInput() {
        if (mode == 3 || mode == 4) {
            if (GameMain.navAction != 0 && GameMain.softKey != 0) {
                result = 1;
            }
        } else {
            if (GameMain.softKey == -6) {
                if (mode == 0) {
                    result = 1;
                } else if (mode == 1) {
                    if (GameAssets.tableData[11 + this.menuIndex][0] > 0) {
                        detailOpen = !detailOpen;
                        if (detailOpen) {
                            texts = GameMain.wrapText(buildLevelName(this.menuIndex), 44 * 3);
                        }
                    } else {
                        detailOpen = false;
                    }
                }
            } else if (GameMain.softKey == -7) {
                result = 2;
            } else if (GameMain.softKey == 48) {
                if (mode != 1) {
                    detailOpen = !detailOpen;
                }
            } else if (mode == 1) {
                switch (GameMain.navAction) {
                    case 1:
                    case 2:
                        if (GameMain.navAction == 1 && detailOpen) {
                            scrollOffset = scrollOffset > linesPerPage ? scrollOffset - linesPerPage : 0;
                        } else {
                            detailOpen = false;
                            menuIndex = (--menuIndex + 11) % 11;
                        }
                        break;
                    case 5:
                    case 6:
                        if (GameMain.navAction == 6 && detailOpen) {
                            scrollOffset = scrollOffset + linesPerPage < texts.length ? scrollOffset + linesPerPage : scrollOffset;
                        } else {
                            detailOpen = false;
                            menuIndex = (++menuIndex) % 11;
                        }
                        break;
                    case 8:
                        if (GameAssets.tableData[11 + this.menuIndex][0] > 0) {
                            detailOpen = !detailOpen;
                            if (detailOpen) {
                                texts = GameMain.wrapText(buildLevelName(this.menuIndex), 44 * 3);
                            }
                        } else {
                            detailOpen = false;
                        }
                }
            } else if (!detailOpen) {
                // A neighbour value of 10 marks "no cell in that direction"
                switch (GameMain.navAction) {
                    case 1:
                        if (neighbors[activeRow][cursorCell][0] != 10) {
                            cursorCell = neighbors[activeRow][cursorCell][0];
                        }
                        hintShown = false;
                        break;
                    case 2:
                        if (neighbors[activeRow][cursorCell][2] != 10) {
                            cursorCell = neighbors[activeRow][cursorCell][2];
                        }
                        hintShown = false;
                        break;
                    case 5:
                        if (neighbors[activeRow][cursorCell][3] != 10) {
                            cursorCell = neighbors[activeRow][cursorCell][3];
                        }
                        hintShown = false;
                        break;
                    case 6:
                        if (neighbors[activeRow][cursorCell][1] != 10) {
                            cursorCell = neighbors[activeRow][cursorCell][1];
                        }
                        hintShown = false;
                        break;
                    case 8:
                        if (GameAssets.charStats[cursorCell][1] <= 0) {
                            hintShown = true;
                        } else {
                            hintShown = false;
                            if (pencilMode && activeRow != cursorCell) {
                                wrongCount += cellMarks[cursorCell] == 0 ? 1 : -1;
                                cellMarks[cursorCell] = cellMarks[cursorCell] == 0 ? 3 : 0;
                                GameAssets.gameState.characterStates[cellNumbers[cursorCell]] = GameAssets.gameState.characterStates[cellNumbers[cursorCell]] == -1 ? 0 : -1;
                                if (wrongCount >= 2) {
                                    finished = true;
                                }
                            } else {
                                pencilMode = !pencilMode;
                                if (pencilMode) {
                                    selectCell(this.cursorCell);
                                } else {
                                    resetBoard();
                                }
                            }
                        }
                }
            }
        }

        GameMain.clearKeyInput();
    }

    private static String buildLevelName(int mode) {
        String text = "";
        switch (mode) {
            case 0:
                text = GameAssets.texts[31] + GameAssets.tableData[11 * GameAssets.gameState.level + mode][1] + GameAssets.texts[32] + GameAssets.tableData[11 * GameAssets.gameState.level + mode][2] + GameAssets.texts[33];
                break;
            case 1:
                text = GameAssets.texts[34] + GameAssets.tableData[11 * GameAssets.gameState.level + mode][1] + GameAssets.texts[32] + GameAssets.tableData[11 * GameAssets.gameState.level + mode][2] + GameAssets.texts[33];
                break;
            case 2:
                text = GameAssets.texts[35] + GameAssets.tableData[11 * GameAssets.gameState.level + mode][1] + GameAssets.texts[32] + GameAssets.tableData[11 * GameAssets.gameState.level + mode][2] + GameAssets.texts[33];
                break;
            case 3:
                text = GameAssets.texts[36] + GameAssets.tableData[11 * GameAssets.gameState.level + mode][2] + GameAssets.texts[37];
                break;
            case 4:
                text = GameAssets.texts[38];
                break;
            case 5:
                text = GameAssets.texts[39];
                break;
            case 6:
                text = GameAssets.texts[40] + GameAssets.tableData[11 * GameAssets.gameState.level + mode][1] + GameAssets.texts[41];
                break;
            case 7:
                text = GameAssets.texts[42] + GameAssets.tableData[11 * GameAssets.gameState.level + mode][3] + GameAssets.texts[43] + GameAssets.tableData[11 * GameAssets.gameState.level + mode][1] + GameAssets.texts[44] + GameAssets.tableData[11 * GameAssets.gameState.level + mode][2] + GameAssets.texts[45];
                break;
            case 8:
                text = GameAssets.texts[46] + GameAssets.tableData[11 * GameAssets.gameState.level + mode][2] + GameAssets.texts[47];
                break;
            case 9:
                text = GameAssets.texts[46] + GameAssets.tableData[11 * GameAssets.gameState.level + mode][1] + GameAssets.texts[48];
                break;
            case 10:
                text = GameAssets.texts[49] + GameAssets.tableData[11 * GameAssets.gameState.level + mode][3] + GameAssets.texts[50];
        }

        return text;
    }

    private void selectCell(int col) {
        wrongCount = 0;

        for (int i = 0; i < 8; ++i) {
            cellMarks[i] = pencilMode ? candidates[col][i] : 0;
            if (GameAssets.charStats[i][1] <= 0) {
                cellMarks[i] = 4;
            }
        }
        activeRow = col;
        GameAssets.gameState.characterStates[cellNumbers[col]] = 0;
    }

    private void resetBoard() {
        finished = false;
        pencilMode = false;
        wrongCount = 0;
        activeRow = 8;
        cursorCell = 0;

        for (int i = 0; i < 9; ++i) {
            if (GameAssets.gameState.characterStates[i] != 1) {
                GameAssets.gameState.characterStates[i] = -1;
            }
        }

        for (int j = 0; j < 8; ++j) {
            cellMarks[j] = GameAssets.charStats[j][1] <= 0 ? 4 : 0;
        }
    }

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
                GameAssets.clearCaches();
                super.setCommandLabels(GameAssets.texts[56], "");
                slideStep = 0;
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
        result = 0;

        while (true) {
            switch (mode) {
                case 3:
                case 4:
                    if (slideStep < 10) {
                        ++slideStep;
                    }
                    break;
            }

            ++frameCount;
            GameMain.waitFrame(150L);

            if (result == 1) {
                if (mode == 3 || mode == 4) {
                    return new MenuScreen(1);
                }
                dialog = new MenuScreen(3);
                GameMain.clearKeyInput();
                GameMain.startScreen(dialog);
                if (dialog.selectedItem() == 10) {
                    return new MenuScreen(1);
                }
                result = 0;
                MidiPlayer.setAutoReplay(true);
            } else {
                if (result == 2) {
                    if (mode == 1) {
                        return null;
                    }
                    return new MenuScreen(1);
                }

                handleInput();
                if (finished) {
                    choice = new ChoiceDialog(8, 4, 19);
                    choice.parentScreen = this;
                    GameMain.clearKeyInput();
                    GameMain.startScreen(choice);
                    if (choice.getSelectedValue() == 3) {
                        resetBoard();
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
