/*
 * Runs one deal of a four-seat card game on a 264 × 264 play area, then its settlement and match
 * result, and finally returns the next screen. step() is a loop in which canvasFrames picks the
 * phase, stageTicks or sequenceStep the sub-state, and stage the battle sub-state; each pass does
 * one step of work and then waits or sleeps. paint() reads the same fields (fighters, stage,
 * canvasFrames, stageTicks, turnTicks, tick, pileOrder, the digit rows) to draw each frame, so the
 * loop's state is also the drawing state. In battle, stage 3 readies the next seat, stage 2 lets
 * the player choose, and stages 8 and 9 commit the move through finishTurn, which leads to stage
 * 3, 5, 10 or 4. loadResources must run before startBattle, and updateStats before the settlement
 * board, because each fills data that the next one reads.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A GameMain screen in which step() drives the logic and returns the screen to switch to, while
 * paint() only reads state. The static fields slotIds, lastPlaceStreaks and peeksLeft belong to
 * the class, not the instance, so the next BattleScreen(false) sees their values.
 */
public final class BattleScreen extends GameMain {
    // ---- Tick counters ----
    private int turnTicks = 0;          // animation counter of the current sub-phase
    /**
     * Stage 3 sets this to 0 just before entering stage 2, and every stage-2 pass adds one,
     * including passes spent on the boss action.
     */
    private int hintTicks = 0;          // frames spent while the player chooses a move
    /**
     * Stage 5 sub-state 0 sets it to 20. Sub-state 3 runs turnTicks up to it for the banner,
     * sub-state 2 copies it into turnTicks, and sub-state 5 sets it back to 0.
     */
    private int flashLength = 0;        // length of the flash animation in stage 5
    /**
     * Counts calls within one step of the current action. The caller adds one after each
     * advanceAction call, and advanceAction sets it to 0 whenever it moves on, so a step ends once
     * the count reaches actionLength of the action.
     */
    private int actionTicks = 0;        // frames of the current action step
    /**
     * Raised once at the end of every step() pass. The painters derive their rates from it: tick /
     * 2 % 2 toggles every two passes, tick / 3 drives the speech icon and tick / 10 cycles the
     * status icons.
     */
    private int tick = 0;               // frame counter
    /**
     * Stages 14 and 16 load it with the sum of two column-2 reward values and lower it once every
     * ten ticks. paintPeekPanel draws it with two digits from 10 up, one digit from 1 to 9, and
     * nothing at 0.
     */
    private int peekCountdown = 0;      // number shown on the reward panel
    private boolean surrenderRequested = false;
    /**
     * Set by handleKey in phases 9, 10, 14 and 15, and cleared by the waiting sub-state that reads
     * it. A press that comes before that sub-state is reached stays stored; a key pressed during
     * the first ten ticks of the final sequence takes effect once turnTicks reaches 10.
     */
    private boolean exitRequested = false; // a key was pressed to leave a result screen
    /**
     * Set while the pause dialog is open. The painters then use a plain fill instead of the
     * background sprite and leave out the status icons, peek panel, type banner and speech
     * bubbles.
     */
    private boolean paused = false;
    /**
     * Set in sub-state 0 of phases 9 and 10 when a seat's chips are at or below zero. In free play
     * it leads to the final sequence; in story mode it suppresses the play-again dialog and
     * chooses the map screen.
     */
    private boolean done = false;       // a fighter ran out of points

    // ---- Message panel state ----
    private int textHeight = GameMain.getFontHeight(true);
    /**
     * Lines of texts[11] wrapped to 168 pixels. They are filled only when showTextBox is set,
     * which is also a condition for entering phase 15, the one phase that paints them.
     */
    private String[] battleLines;
    /**
     * Only used to size boxHeight.
     */
    private int visibleLines;
    /**
     * 168 pixels of wrapped text plus the 12-pixel margin that paintMessageLines leaves on each
     * side: 168 + 2 × 12 = 192.
     */
    private int boxWidth = 192;
    /**
     * loadResources sets it to lines × textHeight + 24, which is a 12-pixel margin at top and
     * bottom. Example: three lines of 14 pixels give 66.
     */
    private int boxHeight;
    /**
     * After loading, true leads to phase 6, the card intro, and false to phase 7. The constructor
     * rolls new fighters only when it is true.
     */
    private boolean newMatch = false;

    // ---- Per-fighter state (indexed by slot 0..3) ----
    public CardHand[] fighters = new CardHand[4];
    /**
     * clearTable sets 1 at the start of a deal and 3 after three passes; finishTurn sets 2 after a
     * claim. Stage 3 treats 1 and 3 as a free lead and searches every meld type, while 2 means a
     * claim must be answered. selectMove, findBetter and the stage 3 lead search pass turnSide ==
     * 1 as their last flag.
     */
    public int turnSide = 0;
    /**
     * Battle sub-state, read by phase 8 of step() and by paint. Within this class only setStage
     * assigns it, and setStage also resets sequenceStep and confirmed.
     */
    public int stage = 0;
    /**
     * Seat whose turn is shown. startBattle and stage 3 assign it. It keeps naming the mover
     * through stages 8 and 9 and through any stage 5 or 10 that follows, until stage 3 assigns it
     * again.
     */
    private int activeSeat;             // active fighter slot
    /**
     * Seat that stage 3 makes active next. nextTurn advances it 0, 1, 2, 3, 0, and three passes in
     * a row reset it to lastClaimer.
     */
    private int nextActor;              // slot that moves next
    /**
     * Seat of the most recent claim. After three passes it leads again, and stage 13 aims its
     * second action at it.
     */
    private int lastClaimer;            // slot that made the last meld
    /**
     * Passes since the last claim. finishTurn adds one per pass and sets it to 0 on a claim; stage
     * 3 clears the table once it reaches 3, and clearTable sets it to 0.
     */
    private int passCount;              // turns passed without a meld
    /**
     * Falls by one every ten stage-2 passes. Loading, nextTurn and the random-target actions reset
     * it to 10, and in a boss battle the boss action starts on the pass where it reaches exactly
     * 0.
     */
    private int secondsLeft = 10;       // seconds left to choose
    private int tenthTicks = 0;         // tenths of a second towards the next second
    /**
     * Meld type of the claim on the table. finishTurn writes it only for a claim, and clearTable
     * does not touch it.
     */
    public int tableType;               // meld type of the last claim
    /**
     * Tile selection of the active seat, as returned by findMeld, findBetter, decide or noPlay.
     * Stage 9 passes it to playChosen, and paint passes it to drawMarked.
     */
    private int[] moveTarget;
    /**
     * Copy of lastPlay for the latest claim that did not empty a hand; the move searches compare
     * against it. clearTable sets all five entries to 0.
     */
    public int[] lastMove = {0, 0, 0, 0, 0};
    /**
     * Seats whose last play is shown, newest at index 0, with -1 for an empty place.
     * bringPileToTop keeps the order, and clearTable empties it.
     */
    private int[] pileOrder = new int[4];
    /**
     * Indexed by meld type 0 to 7. Stage 3 fills it for the player, and moveCursor and
     * paintMoveSelector offer only the types marked here.
     */
    private boolean[] moveAvailable = new boolean[8];
    /**
     * Number of true entries in moveAvailable, counted by countAvailableMoves when stage 2 begins.
     */
    private int availableMoves = 0;
    /**
     * finishTurn sets it to 6 for a human move. step() lowers it after every waited pass, so it
     * keeps falling below zero until the next human move sets it again.
     */
    private int cooldown = 0;
    private int entryCount = 0;         // number of fighters taking part in the current action
    /**
     * Action being played, used as an index into BattleData.speechLayouts and actionLength; -1
     * means idle.
     */
    private short currentAction = -1;
    /**
     * Compared with each fighter's selectedIndex: the fighter that matches shows its speech
     * bubble. advanceAction raises it up to entryCount.
     */
    private int subStage = 0;           // index of the fighter currently acting
    /**
     * Set in stage 10 and never cleared in this class, so the boss event of stage 10 runs at most
     * once per BattleScreen.
     */
    private boolean bossEventShown = false;
    /**
     * Set once stage 9 has applied a move. paintBackground then draws the claim or pass marker at
     * activeSeat and changes that seat's portrait flag. setStage(2), setStage(10), startAction and
     * nextTurn clear it.
     */
    private boolean showPlayMarker = false;
    /**
     * Reward row 0 to 2 of stages 14 and 16; paintPeekPanel shows seat peekIndex + 1.
     */
    private int peekIndex = 0;          // row of the reward table being shown
    /**
     * One flag per tile position: whether stage 14 shows that tile face up. BattleData.pickCards
     * fills it, and stage 16 clears it.
     */
    private boolean[] revealedCards = new boolean[13];
    /**
     * Streak value per seat, drawn by paintStatusIcons in hard mode. Because it is static it stays
     * set between screens; every exit to a menu or map replaces it with BattleData.emptyScores().
     */
    public static int[] lastPlaceStreaks = new int[4];
    /**
     * Number of stage-16 openings left. Loading sets it when bonusEnabled is on, and the 0 key
     * spends one in stage 2.
     */
    public static int peeksLeft = 0;
    /**
     * Phase selector shared by step() and paint; the phases are listed at the top of step().
     */
    private int canvasFrames;
    /**
     * Sub-state inside a phase, and inside stages 4, 5, 10, 12 and 13 of phase 8. setStage does
     * not reset it, so each of those stages sets it back to 0 before leaving.
     */
    private short stageTicks = 0;
    private short animCounter = -1;     // sub-state to return to after a pause
    private int[] starters = {0, 3};
    /**
     * paintMoveSelector adds entries 0 and 2 to the glyph x position; loadResources sets entry 2
     * to half of entry 0.
     */
    private int[] positionOffsets = {0, 0, 0};
    private int[] textMargins = {12, 12, 14};
    /**
     * Character id per seat, -1 for an empty seat. The painters skip portraits of -1 seats, and
     * updateLevels uses the ids directly as indexes into ORDER_TABLE and characterLevels.
     */
    public static int[] slotIds = {-1, -1, -1, -1};
    /**
     * Score-delta glyphs per seat from toDigitGlyphs. paintScoreBoard reads element 0 as the glyph
     * count and the elements after it as glyphs. updateStats builds it, and phase 14 rebuilds a
     * row each time it changes a scoreDelta.
     */
    private byte[][] deltaDigits;
    /**
     * Chip glyphs per seat, with the same layout as deltaDigits but nine elements. Built in
     * sub-state 0 of phases 9 and 10.
     */
    private byte[][] chipDigits;
    /**
     * Amount to move per seat, split into tens (element 0) and units (element 1). A transfer adds
     * the tens on each of ten ticks and the units on the last tick (turnTicks 9). For -37 the
     * split is 3 and 7, and 9 × 3 + (3 + 7) = 37.
     */
    private byte[][] pendingTransfer = new byte[4][2];
    private int placeIndex = 0;         // place currently being settled
    /**
     * firstPlace and lastPlace are order[0] and order[3] after rankSeats in updateStats. Phase 14
     * settles the points between them.
     */
    private int firstPlace = 0;
    private int lastPlace = 0;
    /**
     * Extra loss for last place in hard mode, computed in updateStats. Phase 14 adds it to last
     * place's scoreDelta only when it is negative.
     */
    private int bonus = 0;
    /**
     * Seats whose targetSeat matched last place in phase 14. In extraMode paintScoreBoard draws a
     * mark after their digits.
     */
    private boolean[] targetHit = new boolean[4];
    /**
     * Sub-state of stages 1, 2, 3, 11, 14, 15 and 16; setStage resets it to 0.
     */
    private int sequenceStep = 0;
    private boolean confirmed = false;  // the player has confirmed a move

    // ---- Slide-in paths of the four slot cards (in 6px units) ----
    public final byte[][] dropPath = {{20, -8}, {15, 2}};
    public final byte[][] diagonalPath = {{35, -10}, {27, -4}, {19, 2}, {10, 8}, {2, 15}};
    public final byte[][] sidePath = {{32, 26}, {29, 18}, {28, 15}};
    public final byte[][] bottomPath = {{15, 34}, {15, 26}};
    /**
     * Card i takes its path and start tick from slidePaths[pathOrder[i]] and
     * slideDelays[pathOrder[i]], and its seat from cardOrder[i]. Card 0 (seat 3) uses diagonalPath
     * from tick 2: at tick 2 it is at (210, -60), and from tick 6 it rests at (12, 90).
     */
    public final byte[][][] slidePaths = {dropPath, diagonalPath, sidePath, bottomPath};
    public final byte[] slideDelays = {7, 2, 5, 10};
    public final byte[] pathOrder = {1, 0, 2, 3};
    public final byte[] cardOrder = {3, 2, 1, 0};

    /**
     * Calls System.gc() before anything is built. Loading itself happens later, in phases 4 and 5
     * of step().
     */
    public BattleScreen(boolean newMatch) throws Exception {
        System.gc();
        this.newMatch = newMatch;
        // Only a new match rolls new fighters. slotIds is static, so BattleScreen(false) reuses the
        // current ones.
        if (this.newMatch) {
            pickMatchCharacters();
        }
    }

    // =====================================================================
    // Painting
    // =====================================================================

    public final void paint(Graphics g) {
        // Nothing is drawn until step() has loaded the fighters.
        if (fighters[0] == null) {
            // Every later draw dereferences fighters[i], and fighters holds nulls until
            // loadResources replaces the array.
            return;
        }
        // The background is drawn first in every phase; the table, panels and overlays go over it.
        paintBackground(g);

        // Sub-state 1 of phase 13 is the 20-tick pause after updateStats, when order[0] and
        // order[3] are the first and last seats. Each gets an animated bubble that toggles every
        // two ticks, frames 0 and 1 for first and 2 and 3 for last. In the same sub-state,
        // paintBackground changes the last flag of their portraits.
        if (canvasFrames == 13 && stageTicks == 1) {
            for (int i = 0; i < 4; i++) {
                if (GameAssets.gameState.order[0] == i) {
                    GameAssets.sprites[33].drawSprite(g, tick / 2 % 2, GameAssets.originX + BattleData.POS_TABLE[i][0] + BattleData.BUBBLE_OFFSETS[0], GameAssets.originY + BattleData.POS_TABLE[i][1] + BattleData.BUBBLE_OFFSETS[1]);
                } else if (GameAssets.gameState.order[3] == i) {
                    GameAssets.sprites[33].drawSprite(g, 2 + tick / 2 % 2, GameAssets.originX + BattleData.POS_TABLE[i][0] + BattleData.BUBBLE_OFFSETS[4], GameAssets.originY + BattleData.POS_TABLE[i][1] + BattleData.BUBBLE_OFFSETS[5]);
                }
            }
        }

        // Status icons are left out while paused and in the match-result phases 9 and 10.
        if (!paused && canvasFrames != 10 && canvasFrames != 9) {
            paintStatusIcons(g, tick / 10);
        }

        try {
            // Phases 6, 7, 9 and 10 paint their own full content in the switch below, so the table
            // is skipped for them.
            if (canvasFrames != 6 && canvasFrames != 7 && canvasFrames != 10 && canvasFrames != 9) {
                // Dealing. sequenceStep 1 shows positions 0 to turnTicks for every seat, using
                // dealOrder[j] as the tile index. sequenceStep 2 and 3 draw positions in order:
                // all 13 for the opponents, but only up to turnTicks for seat 0. Example:
                // sequenceStep 1 with turnTicks 4 draws positions 0 to 4 and breaks at 5.
                if (stage == 1) {
                    if (sequenceStep > 0) {
                        for (int i = 0; i < 4; i++) {
                            if (sequenceStep <= 3) {
                                for (int j = 0; j < 13; j++) {
                                    int idx = j;
                                    if (j <= turnTicks) {
                                        if (sequenceStep == 1) {
                                            idx = GameAssets.gameState.dealOrder[j];
                                        }
                                    } else if (sequenceStep == 1 || i == 0) {
                                        break;
                                    }
                                    fighters[i].drawAt(g, idx, j);
                                }
                            } else {
                                fighters[i].draw(g);
                            }
                        }
                    }
                } else {
                    // Blinking selector arrow
                    if (stage == 3 && activeSeat != 0 && GameAssets.gameState.showTurnArrow && tick / 2 % 2 == 0) {
                        // The arrow marks the active opponent during stage 3, the wait before its
                        // move, and shows only while showTurnArrow is on.
                        GameAssets.sprites[29].drawSprite(g, 29, GameAssets.originX + BattleData.POS_TABLE[activeSeat][0] + 24, GameAssets.originY + BattleData.POS_TABLE[activeSeat][1] + 102);
                    }

                    // Draw all fighters
                    for (int i = 0; i < 4; i++) {
                        // The player choosing or committing in stages 2, 8 and 9 is drawn
                        // by drawMarked below instead.
                        if (!fighters[i].isHuman() || (stage != 2 && stage != 8 && stage != 9) || i != activeSeat) {
                            fighters[i].draw(g);
                        }
                        // Sprite frame 15 marks the active opponent in every stage except 15,
                        // while the game state is not paused.
                        if (i == activeSeat && !GameAssets.gameState.paused && stage != 15 && i != 0) {
                            GameAssets.sprites[21].drawSprite(g, 15, GameAssets.originX + BattleData.POS_TABLE[i][0] + 30, GameAssets.originY + BattleData.POS_TABLE[i][1] + 102);
                        }
                    }

                    // Draw the cards each fighter last played
                    int k;
                    // Drawn from pileOrder[3] down to [0], so the latest claim, kept at index 0
                    // by bringPileToTop, ends on top. -1 marks an empty place.
                    for (int i = 0; i < 4; i++) {
                        if ((k = pileOrder[3 - i]) >= 0) {
                            // Each last play is drawn against tableType, the type of the claim on
                            // the table.
                            fighters[k].drawLastPlay(g, tableType);
                        }
                    }

                    // Draw move selector for the choosing fighter
                    for (int i = 0; i < 4; i++) {
                        if (fighters[i].isHuman() && (stage == 2 || stage == 8 || stage == 9) && i == activeSeat) {
                            // Both take the choosing player's lastMeldType: paintMoveSelector
                            // shows the selected type, and drawMarked shows the hand with
                            // moveTarget marked.
                            paintMoveSelector(g, fighters[i].lastMeldType);
                            fighters[activeSeat].drawMarked(g, fighters[i].lastMeldType, moveTarget);
                        }
                    }

                    // The dialog is painted only in sub-state 3 of stage 5, from turnTicks 2 on.
                    // paintTypeBanner subtracts 5 from the meld type, and finishTurn enters
                    // stage 5 only for claims of type 5 or more.
                    if (stage == 5 && stageTicks == 3 && !paused) {
                        // As turnTicks counts from 2 to 20, resultFrame runs from 1 to 19.
                        int resultFrame = turnTicks - 1;
                        if (resultFrame > 0) {
                            paintTypeBanner(g, resultFrame, fighters[activeSeat].lastMeldType);
                        }
                    }

                    // Paint pending move
                    if ((GameAssets.gameState.lastPlay[0] != -1 || fighters[activeSeat].lastMeldType == 0)) {
                        // The player's pending move stays visible while cooldown is
                        // positive. Other fighters show theirs while their meld type is 0 or more.
                        boolean shouldPaint = false;
                        if (fighters[activeSeat].isHuman() && cooldown > 0) {
                            shouldPaint = true;
                        } else if (!fighters[activeSeat].isHuman() && fighters[activeSeat].lastMeldType >= 0) {
                            shouldPaint = true;
                        }
                        if (shouldPaint) {
                            GameAssets.gameState.drawPlayLabel(g, activeSeat, GameAssets.gameState.lastPlay, fighters[activeSeat].lastMeldType);
                        }
                    }
                }

                // Draw move panels for selected fighters
                for (int i = 0; i < 4; i++) {
                    // selectedIndex is a fighter's position in the current action; the fighter
                    // whose position equals subStage speaks now, and pendingIndex picks its
                    // message variant. After the last entry subStage equals entryCount, which no
                    // fighter holds.
                    if (fighters[i].selectedIndex == subStage && !paused) {
                        // SPEECH_POSITIONS holds one x, y pair per seat, so seat i reads elements
                        // 2i and 2i + 1.
                        paintSpeechBubble(g, i, fighters[i].pendingIndex, GameAssets.originX + BattleData.SPEECH_POSITIONS[2 * i], GameAssets.originY + BattleData.SPEECH_POSITIONS[1 + 2 * i], tick / 3);
                    }
                }
            }

            switch (canvasFrames) {
                case 6:
                    // The intro fills the 264 × 264 area with a solid color before the cards slide
                    // in.
                    GameAssets.fillRect(g, 5743504, GameAssets.originX, GameAssets.originY, 264, 264);
                    paintIntroCards(g);
                    break;
                case 7:
                    // Phase 7 draws only the overlay, after repeating the background in sub-state
                    // 1. It returns before the common overlay call at the end.
                    switch (stageTicks) {
                        case 1:
                            paintBackground(g);
                            GameAssets.drawOverlay(g, 0);
                            return;
                        default:
                            GameAssets.drawOverlay(g, 0);
                            return;
                    }
                case 8:
                    // The peek panel shows only in stages 14 and 16, and only while not paused.
                    if (!paused && (stage == 14 || stage == 16)) {
                        paintPeekPanel(g, peekIndex);
                    }
                    break;
                case 9:
                case 10:
                    // chipDigits is built in sub-state 0 of step(), and deltaDigits in
                    // updateStats. The board is therefore painted only from sub-state 2 on.
                    if (stageTicks >= 2) {
                        paintScoreBoard(g, canvasFrames);
                    }
                    // Sub-state 4 is the final sequence. A row slides down 19 pixels per tick and
                    // a marker 22 per tick, both at rest from turnTicks 5; at turnTicks 2 the row
                    // is 57 pixels above its place. The marker sits on the row of the player's
                    // finishing place, frame 0 for first and 1 otherwise.
                    if (stageTicks == 4) {
                        GameAssets.drawSpriteRow(g, 27, 2, GameAssets.originX, GameAssets.originY + 99 - (5 - turnTicks > 0 ? (5 - turnTicks) * 19 : 0), GameAssets.originX + 264, 0);
                        for (int i = 0; i < 4; i++) {
                            if (GameAssets.gameState.order[i] == 0) {
                                GameAssets.sprites[27].drawSprite(g, i == 0 ? 0 : 1, GameAssets.originX + 72, GameAssets.originY + 111 - (5 - turnTicks > 0 ? (5 - turnTicks) * 22 : 0));
                            }
                        }
                    }
                    break;
                case 14:
                    if (stageTicks >= 2) {
                        paintScoreBoard(g, canvasFrames);
                    }
                    break;
                case 15:
                    // Phase 15 shows the player's hand and the message box centered over a grid;
                    // paintMessageLines adds the 12-pixel margin inside the box.
                    fighters[0].draw(g);
                    GameMain.drawScreenGrid(g, 0);
                    GameMain.drawTiled(g, GameAssets.sprites[4], (GameMain.screenWidth - this.boxWidth) / 2,
                            (GameMain.screenHeight - this.boxHeight) / 2, this.boxWidth, this.boxHeight);
                    paintMessageLines(g, battleLines, battleLines.length, (GameMain.screenWidth - this.boxWidth) / 2, (GameMain.screenHeight - this.boxHeight) / 2
                    );
                    break;
                default:
                    break;
            }

            // Every branch that does not return early ends with the overlay.
            GameAssets.drawOverlay(g, 0);
            return;
        } catch (Exception e) {
            // Skip this frame; the next one paints again
            return;
        }
    }

    /**
     * Each card appears once turnTicks reaches its slideDelays value, moves one path point per
     * tick and then stays on the last point. Card 3 (seat 0, bottomPath, delay 10) is at (90, 204)
     * on tick 10 and at (90, 156) from tick 11.
     */
    private void paintIntroCards(Graphics g) {
        // Slide the four slot cards in one after another
        for (int i = 0; i < 4; i++) {
            byte slotOrderIdx = pathOrder[i];
            int step;
            if ((step = turnTicks - slideDelays[slotOrderIdx]) >= 0) {
                byte[][] path = slidePaths[slotOrderIdx];
                if (step >= path.length) {
                    step = path.length - 1;
                }
                paintCharacterCard(g, cardOrder[i], slotIds[cardOrder[i]], GameAssets.originX + path[step][0] * 6, GameAssets.originY + path[step][1] * 6);
            }
        }
        // Frame 17 shows at turnTicks 12, hides at 13 and shows again from 14; phase 6 stops once
        // turnTicks reaches 15.
        if (turnTicks == 12 || turnTicks >= 14) {
            GameAssets.sprites[7].drawSprite(g, 17, GameAssets.originX + 90, GameAssets.originY + 96);
        }
    }

    /**
     * Draws a white 84 × 84 square under the portrait and an 84 × 96 frame over it, then two
     * badges chosen by seat: frame 9 + 2 × seat at the top left and the next frame at (72, 66).
     * Seat 3 uses frames 15 and 16.
     */
    private static void paintCharacterCard(Graphics g, byte seat, int characterId, int x, int y) {
        g.setColor(0xFFFFFF);
        g.fillRect(x, y + 6, 84, 84);

        GameAssets.drawPortrait(g, characterId, 0, x, y + 6, true);

        GameMain.drawTiled(g, GameAssets.sprites[7], x, y, 84, 96);

        // Card badges
        GameAssets.sprites[7].drawSprite(g, 9 + seat * 2, x, y + 6);
        GameAssets.sprites[7].drawSprite(g, 9 + seat * 2 + 1, x + 72, y + 66);
    }

    /**
     * slot is reward row 0 to 2, and the panel shows seat slot + 1. It slides in during the first
     * four ticks (offset stays 0 from turnTicks 4 on), then shows the extra icons, the countdown
     * and one entry per tile the fighter holds.
     */
    private void paintPeekPanel(Graphics g, int slot) {
        // Each level owns a block of 11 rows in rewardRows. Rows 4 and 5 of the block enable the
        // two extra icons.
        int base = 11 * GameAssets.gameState.level;
        int[] offset = {0, 0};
        if (turnTicks < 4) {
            peekPanelOffset(slot, offset, turnTicks);
        }

        GameMain.drawTiled(g, GameAssets.sprites[30], GameAssets.originX + 24 + offset[0], GameAssets.originY + 84 + offset[1], 216, 96);
        GameAssets.drawPanel(g, 30, 9, GameAssets.originX + 36 + offset[0], GameAssets.originY + 102 + offset[1], 192);

        GameAssets.sprites[30].drawSprite(g, 15 + slot, GameAssets.originX + 48 + offset[0], GameAssets.originY + 90 + offset[1]);

        if (GameAssets.rewardRows[base + 4][0] > 0 && fighters[slot + 1].hasTwos) {
            GameAssets.sprites[30].drawSprite(g, 13, GameAssets.originX + 102 + offset[0], GameAssets.originY + 90 + offset[1]);
        }
        if (GameAssets.rewardRows[base + 5][0] > 0 && fighters[slot + 1].hasBomb) {
            GameAssets.sprites[30].drawSprite(g, 14, GameAssets.originX + 132 + offset[0], GameAssets.originY + 90 + offset[1]);
        }

        // Draw the remaining count
        if (peekCountdown > 0) {
            if (peekCountdown >= 10) {
                GameAssets.sprites[8].drawSprite(g, peekCountdown / 10, GameAssets.originX + 198 + offset[0], GameAssets.originY + 90 + offset[1]);
            }
            GameAssets.sprites[8].drawSprite(g, peekCountdown % 10, GameAssets.originX + 210 + offset[0], GameAssets.originY + 90 + offset[1]);
        }

        // For each position, di moves to the next nonzero entry of the tile array. In stage 14 a
        // position shows its own tile when revealedCards marks it. In stage 16 every position is
        // shown once tileCount is above the row-7 minus row-10 column-3 value, using the di-th
        // entry so that empty array slots are skipped. Other positions get sprite frame 12, and a
        // position is left blank once di passes 13.
        int di = -1;
        outer:
        for (int i = 0; i < fighters[slot + 1].tileCount; i++) {
            if (stage == 14 && revealedCards[i] || stage == 16 && fighters[slot + 1].tileCount > GameAssets.rewardRows[base + 7][3] - GameAssets.rewardRows[base + 10][3]) {
                do {
                    if (di++ >= 13) continue outer;
                } while (fighters[slot + 1].tiles[di] == 0);
                CardHand.drawTile(g, fighters[slot + 1].tiles[stage == 16 ? di : i], 42 + CardHand.tileSpacing[0] * i + offset[0], 120 + offset[1]);
            } else {
                GameAssets.sprites[30].drawSprite(g, 12, GameAssets.originX + 42 + CardHand.tileSpacing[0] * i + offset[0], GameAssets.originY + 120 + offset[1]);
            }
        }
    }

    /**
     * Slot 0 enters from the screen's right edge in four equal steps. Slot 1 drops from above at
     * -96, -66, -36 and -6. Slot 2 comes from the left at -216, -141, -66 and 9. Phase 4 and later
     * are never passed here, so the caller's offset of 0 stays.
     */
    private static void peekPanelOffset(int slot, int[] offset, int phase) {
        // Slide animation: each panel enters from a different direction
        switch (slot) {
            case 0: {
                int startX = GameMain.screenWidth + GameAssets.originX;
                offset[0] = startX - phase * ((startX - 24) / 4);
                return;
            }
            case 1:
                offset[1] = -96 + phase * 30;
                return;
            case 2:
                offset[0] = -216 + phase * 75;
                break;
            default:
                break;
        }
    }

    /**
     * The loop visits types 1 to 7 and then 0 (i % 8) and centers each glyph in 84 pixels across
     * and 36 down. Only the glyph of the selected type is drawn, and only when that type is
     * available.
     */
    private void paintMoveSelector(Graphics g, int type) {
        int panelX = GameAssets.originX + 168;
        int panelY = GameAssets.originY + 150;
        int textWidth = 0;
        int textX = panelX;
        int textY = panelY;

        // Draw move selector panel background
        GameAssets.sprites[21].drawSprite(g, 16, textX, textY);

        int verticalOffset = (36 - GameAssets.sprites[38].getHeight(0)) / 2;
        int letterSpacing = textY + verticalOffset;

        for (int i = 1; i <= 8; i++) {
            int moveIdx = i % 8;
            int letterWidth = GameAssets.sprites[38].getWidth(moveIdx);
            int letterX = textX + (84 - letterWidth) / 2;

            if (moveAvailable[moveIdx] && moveIdx == type) {
                GameAssets.sprites[38].drawSprite(g, moveIdx, letterX + positionOffsets[0] + positionOffsets[2], letterSpacing);
            }
        }
    }

    /**
     * drawPortrait's last argument turns false while the seat is speaking in an action, while it
     * carries the play marker, or while it has the round-end bubble in sub-state 1 of phase 13.
     */
    private void paintBackground(Graphics g) {
        int offsetX = 0;
        if (paused) {
            GameAssets.fillRect(g, 11362, GameAssets.originX, GameAssets.originY, 264, 264);
        } else {
            GameAssets.sprites[34].drawSprite(g, 0, GameAssets.originX, GameAssets.originY);
        }

        // Draw opponents (slots 1-3)
        for (int i = 1; i < 4; i++) {
            if (slotIds[i] != -1) {
                GameAssets.drawPortrait(g, slotIds[i], 1, GameAssets.originX + BattleData.POS_TABLE[i][0], GameAssets.originY + BattleData.POS_TABLE[i][1], (fighters[i].selectedIndex != subStage || currentAction == -1) && (!showPlayMarker || i != activeSeat) && (canvasFrames != 13 || stageTicks != 1 || GameAssets.gameState.order[0] != i && GameAssets.gameState.order[3] != i));
                // The marker goes at activeSeat's position, not at seat i. A pass (meld type 0)
                // uses frame 3 with BUBBLE_OFFSETS 4 and 5; a claim uses frame 1 with offsets 0
                // and 1.
                if (showPlayMarker) {
                    GameAssets.sprites[33].drawSprite(g, (fighters[activeSeat].lastMeldType == 0 ? 2 : 0) + 1, GameAssets.originX + BattleData.POS_TABLE[activeSeat][0] + BattleData.BUBBLE_OFFSETS[(fighters[activeSeat].lastMeldType == 0 ? 2 : 0) * 2], GameAssets.originY + BattleData.POS_TABLE[activeSeat][1] + BattleData.BUBBLE_OFFSETS[(fighters[activeSeat].lastMeldType == 0 ? 2 : 0) * 2 + 1]);
                }
            }
        }

        // Opponents are drawn before BattleData.draw and the player after it.
        BattleData.draw(g);

        // Draw player fighter (slot 0)
        if (slotIds[0] != -1) {
            GameAssets.drawPortrait(g, slotIds[0], 1, GameAssets.originX + BattleData.POS_TABLE[0][0], GameAssets.originY + BattleData.POS_TABLE[0][1], (fighters[0].selectedIndex != subStage || currentAction == -1) && (!showPlayMarker || activeSeat != 0) && (canvasFrames != 13 || stageTicks != 1 || GameAssets.gameState.order[0] != 0 && GameAssets.gameState.order[3] != 0));
            if (showPlayMarker) {
                GameAssets.sprites[33].drawSprite(g, (fighters[activeSeat].lastMeldType == 0 ? 2 : 0) + 1, GameAssets.originX + BattleData.POS_TABLE[activeSeat][0] + BattleData.BUBBLE_OFFSETS[(fighters[activeSeat].lastMeldType == 0 ? 2 : 0) * 2], GameAssets.originY + BattleData.POS_TABLE[activeSeat][1] + BattleData.BUBBLE_OFFSETS[(fighters[activeSeat].lastMeldType == 0 ? 2 : 0) * 2 + 1]);
            }
        }

        // Draw tile counts and pending meld icons
        for (int i = 0; i < 4; i++) {
            // Opponents get frame 31 of sprite 19 beside the portrait; seat 0 does not.
            if (i != 0) {
                GameAssets.sprites[19].drawSprite(g, 31, GameAssets.originX + BattleData.POS_TABLE[i][0] + 36, GameAssets.originY + BattleData.POS_TABLE[i][1] + 66);
            }

            // The count label is centered in 84 pixels and is 6 × digitCount wide: frame 17 +
            // tileCount as the number, then frames 31 and 30. Example: 7 tiles give width 24, x
            // offset 30 and frame 24; 13 tiles give width 30, offset 27, and the next frame 12
            // pixels further on.
            int digitCount = fighters[i].tileCount >= 10 ? 5 : 4;
            int nameX = GameAssets.originX + BattleData.POS_TABLE[i][0] + (84 - 6 * digitCount) / 2;
            // Seat 0's label sits at its POS_TABLE row; all opponents share y 12.
            int nameY = GameAssets.originY + (i == 0 ? BattleData.POS_TABLE[i][1] : 12);
            GameAssets.sprites[21].drawSprite(g, 17 + fighters[i].tileCount, nameX, nameY);
            nameX += 6 * (fighters[i].tileCount >= 10 ? 2 : 1);
            GameAssets.sprites[21].drawSprite(g, 31, nameX, nameY);
            nameX += 6;
            GameAssets.sprites[21].drawSprite(g, 30, nameX, nameY);
            // One icon per timesTargeted, 12 px apart: above the player and below the opponents.
            for (int j = 0; j < fighters[i].timesTargeted; j++) {
                GameAssets.sprites[21].drawSprite(g, 12 + j, GameAssets.originX + BattleData.POS_TABLE[i][0] + 24 + 12 * j, GameAssets.originY + BattleData.POS_TABLE[i][1] + (i == 0 ? -24 : 78));
            }
        }
    }

    /**
     * slowTick is tick / 10, so each case lasts ten passes: 0 draws nothing, 1 draws the bonus
     * icon and 2 draws the streak icon with its number.
     */
    private void paintStatusIcons(Graphics g, int slowTick) {
        for (int i = 0; i < 4; i++) {
            switch (slowTick % 3) {
                // The bonus icon needs bonusEnabled, a positive column 0 in row 6 of the level's
                // block, and a candidateCount no greater than column 1 of that row.
                case 1:
                    if (GameAssets.bonusEnabled && GameAssets.rewardRows[11 * GameAssets.gameState.level + 6][0] > 0 && fighters[i].candidateCount <= GameAssets.rewardRows[11 * GameAssets.gameState.level + 6][1]) {
                        GameAssets.sprites[31].drawSprite(g, BattleData.BONUS_ICON_FRAMES[i], GameAssets.originX + BattleData.POS_TABLE[i][0] + BattleData.HIGHLIGHT_OFFSET[i][0], GameAssets.originY + BattleData.POS_TABLE[i][1] + BattleData.HIGHLIGHT_OFFSET[i][1]);
                    }
                    break;
                // In hard mode a seat with a streak shows the streak icon, and at SEL_OFFSET the
                // streak value used as a frame number.
                case 2:
                    if (GameAssets.hardMode && lastPlaceStreaks[i] > 0) {
                        GameAssets.sprites[31].drawSprite(g, BattleData.STREAK_ICON_FRAMES[i], GameAssets.originX + BattleData.POS_TABLE[i][0] + BattleData.HIGHLIGHT_OFFSET[i][0], GameAssets.originY + BattleData.POS_TABLE[i][1] + BattleData.HIGHLIGHT_OFFSET[i][1]);
                        GameAssets.sprites[31].drawSprite(g, lastPlaceStreaks[i], GameAssets.originX + BattleData.POS_TABLE[i][0] + BattleData.SEL_OFFSET[i][0], GameAssets.originY + BattleData.POS_TABLE[i][1] + BattleData.SEL_OFFSET[i][1]);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * animTick is turnTicks - 1 from stage 5. The panel enters from the right at 52 pixels per
     * tick: x 212 at 1, 4 at 5, and 0 from 6. The name shows on ticks 2 and 4, every tick from 6
     * to 10, ticks 12 and 14, and every tick from 15. It drops from (10 - animTick) × 108 / 5
     * pixels above, 86 at 6 and 0 from 10. Type 5 uses frame 0.
     */
    private static void paintTypeBanner(Graphics g, int animTick, int moveType) {
        GameMain.drawScreenGrid(g, 0);

        // Panel slides in from the right
        GameAssets.drawSpriteRow(g, 36, 3, GameAssets.originX + (animTick <= 5 ? 264 - animTick * 52 : 0), (GameMain.screenHeight - GameAssets.sprites[36].getHeight(3)) / 2, GameAssets.originX + 264, 0);

        // Move name drops in and blinks
        if (animTick > 5 && animTick <= 10 || animTick < 15 && animTick % 2 == 0 || animTick >= 15) {
            GameAssets.sprites[36].drawSprite(g, moveType - 5, GameAssets.originX + 72, GameAssets.originY + 108 - (10 - animTick > 0 ? (10 - animTick) * 108 / 5 : 0));
        }
    }

    /**
     * Each place i gets a 198 × 54 row, 54 pixels below the last, for seat order[i]. Even rows put
     * the portrait on the left and end the digits at x 174; odd rows put it on the right and start
     * the digits at 18. Example: three glyphs on an odd row go at 42, 30 and 18, with the first
     * glyph rightmost.
     */
    private void paintScoreBoard(Graphics g, int phase) {
        GameAssets.fillRect(g, 16447443, GameAssets.originX, GameAssets.originY, 264, 264);

        int startX = GameAssets.originX + (264 - 198) / 2;
        for (int i = 0; i < 4; i++) {
            GameMain.drawTiled(g, GameAssets.sprites[24], startX, GameAssets.originY + 24 + 54 * i, 198, 54);
            int slotId = slotIds[GameAssets.gameState.order[i]];
            int bannerModX = startX + (i % 2 != 0 ? 120 : -18);
            int bannerModY = GameAssets.originY + 24 + 54 * i;
            GameAssets.drawPortrait(g, slotId, 0, bannerModX, bannerModY - 18, true);

            // Phase 14 shows frame 9 and place frame 10 + i beside the score delta; the result
            // phases show frame 14 or 15, by mode, beside the chips.
            if (phase == 14) {
                GameAssets.sprites[24].drawSprite(g, 9, startX + (i % 2 == 0 ? 102 : 12), GameAssets.originY + 24 + 54 * i);
                GameAssets.sprites[24].drawSprite(g, 10 + i, startX + (i % 2 == 0 ? 102 : 12) + 24, GameAssets.originY + 24 + 54 * i);
            } else {
                GameAssets.sprites[24].drawSprite(g, GameAssets.gameState.isBasicMode() ? 14 : 15, startX + (i % 2 == 0 ? 126 : 12), GameAssets.originY + 24 + 54 * i);
            }

            if (phase == 14) {
                for (int k = 0; k < deltaDigits[GameAssets.gameState.order[i]][0]; k++) {
                    GameAssets.sprites[8].drawSprite(g, deltaDigits[GameAssets.gameState.order[i]][k + 1], startX + (i % 2 == 0 ? 174 : 18 + deltaDigits[GameAssets.gameState.order[i]][0] * 12) - 12 * (k + 1), GameAssets.originY + 24 + 54 * i + 24);
                }
            } else {
                for (int k = 0; k < chipDigits[GameAssets.gameState.order[i]][0]; k++) {
                    GameAssets.sprites[8].drawSprite(g, chipDigits[GameAssets.gameState.order[i]][k + 1], startX + (i % 2 == 0 ? 174 : 18 + chipDigits[GameAssets.gameState.order[i]][0] * 12) - 12 * (k + 1), GameAssets.originY + 24 + 54 * i + 24);
                }
            }

            // The target mark sits one glyph past the digits and 6 pixels higher.
            if (GameAssets.extraMode && phase == 14 && targetHit[GameAssets.gameState.order[i]]) {
                GameAssets.sprites[21].drawSprite(g, 12, startX + (i % 2 == 0 ? 174 : 18 + (deltaDigits[GameAssets.gameState.order[i]][0] + 1) * 12), GameAssets.originY + 24 + 54 * i + 24 - 6);
            }
        }

        GameAssets.drawFrame(g, true, false, true);

        // Sprite 9 frame 0 marks the player's row, drawn over the frame.
        for (int i = 0; i < 4; i++) {
            if (GameAssets.gameState.order[i] == 0) {
                GameAssets.sprites[9].drawSprite(g, 0, startX + (i % 2 != 0 ? 120 : -18) + 12, GameAssets.originY + 24 + 54 * i - 18 + 6);
            }
        }
    }

    /**
     * speechLayouts[currentAction][variant] holds the icon base frame at index 0, the glyph count
     * at 1 and glyph frames from 2 on. The icon alternates between base and base + 1 with tick / 3
     * and uses offset pair base / 2 × 2, so base 3 reads offsets 2 and 3. A count of 7 is centered
     * as two lines, glyphs 2 to 6 on the first and 7 and 8 on the second.
     */
    private void paintSpeechBubble(Graphics g, int slot, int variant, int x, int y, int animTick) {
        int labelX = 0;
        int labelY = 0;
        int borderFrame = 9;

        // nextTurn sets currentAction to -1 without touching subStage or selectedIndex, so a
        // fighter can still match; nothing is drawn then.
        if (currentAction < 0) {
            return;
        }

        GameMain.drawTiled(g, GameAssets.sprites[21], x, y, 132, 60);

        // Position the speech-bubble tail depending on the slot
        switch (slot) {
            // Seat 0's tail uses frame 11 at the bottom edge (y + 48); opponents' tails use frame
            // 9 at the top edge, at x 108, 72 or 36.
            case 0:
                borderFrame = 11;
                labelX = x + 18;
                labelY = y + 48;
                break;
            case 1:
                labelX = x + 108;
                labelY = y - 6;
                break;
            case 2:
                labelX = x + 72;
                labelY = y - 6;
                break;
            case 3:
                labelX = x + 36;
                labelY = y - 6;
                break;
            default:
                break;
        }

        GameAssets.sprites[21].drawSprite(g, borderFrame, labelX, labelY);

        // Two-frame animated icon next to the fighter
        GameAssets.sprites[33].drawSprite(g, BattleData.speechLayouts[currentAction][variant][0] + animTick % 2, GameAssets.originX + BattleData.POS_TABLE[slot][0] + BattleData.BUBBLE_OFFSETS[BattleData.speechLayouts[currentAction][variant][0] / 2 * 2], GameAssets.originY + BattleData.POS_TABLE[slot][1] + BattleData.BUBBLE_OFFSETS[BattleData.speechLayouts[currentAction][variant][0] / 2 * 2 + 1]);

        int textX = 6;
        int textY = 0;
        int textStartY;
        if (BattleData.speechLayouts[currentAction][variant][1] > 5) {
            textStartY = (60 - GameAssets.sprites[37].getHeight(0) * 2) / 2;
        } else {
            textStartY = (60 - GameAssets.sprites[37].getHeight(0)) / 2;
        }

        // Glyphs of the message, five per line
        for (int i = 2; i < BattleData.speechLayouts[currentAction][variant][1] + 2; i++) {
            GameAssets.sprites[37].drawSprite(g, BattleData.speechLayouts[currentAction][variant][i], x + textX, y + textStartY + textY);
            textX += GameAssets.sprites[37].getWidth(0);
            // After the fifth glyph (index 6) the text wraps back to x 6 on the next line.
            if (i == 6) {
                textX = 6;
                textY += GameAssets.sprites[37].getHeight(0);
            }
        }
    }

    /**
     * Lines are drawn in black, one textHeight apart and 12 pixels inside the box, after the clip
     * is reset to the whole screen.
     */
    private void paintMessageLines(Graphics g, String[] lines, int lineCount, int panelX, int panelY) {
        int lineX = panelX + 12;
        int lineY = panelY + 12;
        GameMain.setClipToScreen(g);
        GameMain.setColorValue(g, 0x000000);
        for (int i = 0; i < lineCount; i++) {
            GameMain.drawText(g, lines[i], lineX, lineY + i * textHeight);
        }
    }

    // =====================================================================
    // Gameplay machinery
    // =====================================================================

    /** Enters a new stage and performs any entry setup. */
    private void setStage(int newStage) {
        // Every entry resets sequenceStep and confirmed; stageTicks and turnTicks are left alone
        // except where a case below sets them.
        stage = newStage;
        sequenceStep = 0;
        confirmed = false;
        switch (newStage) {
            // Entering stage 1 clears the table with turnSide 1, the state of a first lead.
            case 1:
                clearTable(true);
                return;
            case 2:
                showPlayMarker = false;
                return;
            case 3:
                return;
            case 4:
                return;
            // The banner's turnTicks count starts from 0.
            case 5:
                turnTicks = 0;
                return;
            case 7:
                return;
            case 9:
                GameAssets.sounds[6].play(1);
                return;
            case 10:
                showPlayMarker = false;
                break;
            default:
                break;
        }
    }

    /**
     * Called from stage 15 with action 1, which then moves on to stage 3.
     */
    private void openTargetPicker(int action) throws Exception {
        TargetPickScreen dialog = new TargetPickScreen(action, fighters);
        dialog.parentScreen = this;
        GameMain.startScreen(dialog);
    }

    /**
     * Starts an action sequence. Some action types pick one to four random
     * fighters other than the active one; the others use the given fighter.
     */
    private void startAction(short type, int focus) {
        // Both counters restart, and the play marker is hidden while the action plays.
        actionTicks = 0;
        showPlayMarker = false;
        // Seats of the entries in speaking order; only the first entryCount places are used.
        int[] cursor = {-1, -1, -1, -1};

        currentAction = type;
        // The number of message variants of the type. It only
        // bounds pendingIndex; entryCount is the number of fighters taking part.
        int variantCount = BattleData.speechLayouts[type].length;

        // Types 3, 5, 7 and 10 pick a random set of distinct fighters other than activeSeat. The
        // retry loop ends only if that many distinct fighters other than activeSeat can be drawn.
        if (currentAction == 3 || currentAction == 5 || currentAction == 7 || currentAction == 10) {
            // Example with activeSeat 0 and two entries: draws of 0 (retried), 2, 2 (retried as a
            // duplicate) and 3 give cursor {2, 3}.
            this.entryCount = GameMain.randomRange(1, 4);
            for (int i = 0; i < this.entryCount; i++) {
                int fighter = GameMain.randomRange(0, 4);
                cursor[i] = fighter;
                if (fighter == activeSeat) {
                    i--; // retry, not the active fighter
                } else {
                    for (int j = 0; j < i; j++) {
                        if (cursor[j] == cursor[i]) {
                            i--; // retry, duplicate
                        }
                    }
                }
            }
            // Random-target actions restart the choosing countdown.
            secondsLeft = 10;
        } else {
            // The other types have one entry, the focus seat. The random types never read focus,
            // and their callers pass -1 with them.
            this.entryCount = 1;
            cursor[0] = focus;
        }

        // All selections are cleared first, so only this action's entries can match subStage.
        for (int i = 0; i < 4; i++) {
            fighters[i].selectedIndex = -1;
            fighters[i].pendingIndex = -1;
        }

        for (int i = 0; i < this.entryCount; i++) {
            int fighterIdx = cursor[i];
            // Entry i speaks when subStage reaches i; pendingIndex picks one of the type's message
            // variants at random.
            fighters[fighterIdx].selectedIndex = i;
            fighters[fighterIdx].pendingIndex = GameMain.randomRange(0, variantCount);
        }

        subStage = 0;
    }

    private boolean advanceAction() {
        // The caller adds one to actionTicks after each call, so with a length of 6 the first step
        // spans seven calls (counts 0 to 6) and each later step six (counts 1 to 6). A length of
        // 0, for unlisted types, moves on at every call.
        if (actionTicks >= actionLength(currentAction)) {
            // subStage runs from 0 to entryCount inclusive. Every action therefore ends with one
            // extra step that matches no fighter and shows no panel. Type 5 then chains into type
            // 6 on fighter 0. Other types end with currentAction -1, which the painters and stage
            // loops treat as idle.
            if (subStage < entryCount) {
                subStage++;
            } else if (currentAction == 5) {
                startAction((short) 6, 0);
            } else {
                currentAction = -1;
            }
            actionTicks = 0;
            return true;
        }
        return false;
    }

    /** Length of each action step in frames. */
    private static int actionLength(short seq) {
        // Example: action 3 with two entries runs three steps, two speakers and the closing step,
        // which is 7 + 6 + 6 = 19 calls.
        switch (seq) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 9:
            case 10:
            case 11:
            case 12:
                return 6;
            case 5:
            case 6:
            case 7:
            case 8:
                return 10;
            default:
                return 0;
        }
    }

    private void clearTable(boolean firstLead) {
        // Resets what a new lead needs: the pass count, the last claim's tiles, the shown piles,
        // each hand's selection and any running action.
        passCount = 0;
        for (int i = 0; i < lastMove.length; i++) {
            lastMove[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            pileOrder[i] = -1;
            fighters[i].clearSelection();
        }
        currentAction = -1;
        // true gives 1 (start of a deal) and false gives 3 (after three passes); stage 3 treats
        // both as a free lead.
        turnSide = firstLead ? 1 : 3;
    }

    private void nextTurn() {
        // Seats are taken in order without skipping; stage 3 then makes nextActor the active seat.
        nextActor++;
        if (nextActor >= 4) {
            nextActor = 0;
        }
        // Each turn starts with a new countdown, no running action and no play marker.
        secondsLeft = 10;
        currentAction = -1;
        showPlayMarker = false;
    }

    /** Counts the move types available to the active fighter. */
    private void countAvailableMoves() {
        availableMoves = 0;
        for (int i = 0; i < 8; i++) {
            if (moveAvailable[i]) {
                availableMoves++;
            }
        }
    }

    /** Moves the active fighter to the front of the pile drawing order. */
    private void bringPileToTop() {
        // Example: {2, 1, -1, -1} with activeSeat 1 first becomes {2, -1, -1, -1}, the pass from
        // index 3 moves 2 to index 1, and the result is {1, 2, -1, -1}. {3, 2, 1, -1} with
        // activeSeat 0 becomes {0, 3, 2, 1}.
        for (int i = 0; i < 4; i++) {
            if (pileOrder[i] == activeSeat) {
                pileOrder[i] = -1;
            }
        }

        for (int i = 3; i > 0; i--) {
            if (pileOrder[i] == -1) {
                pileOrder[i] = pileOrder[i - 1];
                pileOrder[i - 1] = -1;
            }
        }

        pileOrder[0] = activeSeat;
    }

    /** Applies the outcome of the active fighter's move and picks the next stage. */
    private void finishTurn() {
        // cooldown 6 keeps the player's pending move painted for six waited frames, since
        // step() lowers cooldown after every waited frame.
        if (fighters[activeSeat].isHuman()) {
            cooldown = 6;
        }

        // lastPlay[0] < 0 is a pass. passCount grows and the turn moves on without touching
        // lastMove or tableType.
        if (GameAssets.gameState.lastPlay[0] < 0) {
            if (fighters[activeSeat].isHuman()) {
                fighters[activeSeat].markPassed();
            }
            // A pass leaves tableType, lastMove and pileOrder as they were.
            passCount++;
            setStage(3);
        } else {
            // turnSide 2 tells stage 3 that the next seat must answer this claim.
            tableType = fighters[activeSeat].lastMeldType;
            turnSide = 2;
            // The claiming seat moves to the front of the shown piles, so its play is drawn on
            // top.
            bringPileToTop();

            // tileCount is read after playChosen, so 0 means the fighter just used its last tile
            // and the round ends in stage 4.
            if (fighters[activeSeat].tileCount > 0) {
                for (int i = 0; i < lastMove.length; i++) {
                    lastMove[i] = GameAssets.gameState.lastPlay[i];
                }
                lastClaimer = activeSeat;
                passCount = 0;
                // Types 5 and up get the stage-5 banner, and stage 5 makes the same boss-event
                // check when it ends.
                if (tableType >= 5) {
                    setStage(5);
                } else if (!bossEventShown && GameAssets.isBoss && fighters[0].tileCount > 0 && fighters[0].tileCount <= 5) {
                    setStage(10);
                } else {
                    setStage(3);
                }
            } else {
                // The emptied hand wins: scoreRound scores the round before stage 4 starts the end
                // sequence.
                scoreRound(activeSeat);
                setStage(4);
            }
        }

        // In stage 4 nextTurn is skipped, so nextActor stays put and currentAction and secondsLeft
        // are not reset.
        if (stage != 4) {
            nextTurn();
        }
    }

    private void selectMove(int moveType) {
        // Type 0 is a pass and needs no search.
        if (moveType == 0) {
            moveTarget = BattleData.noPlay();
            return;
        }
        // The claimed type is checked first, so a claim of type 5 or 6 is searched against
        // lastMove. Otherwise types 5 and 6 are searched against BattleData.NO_PLAY_TO_BEAT.
        if (moveType == tableType) {
            moveTarget = fighters[activeSeat].findMeld(moveType, lastMove, false, false, turnSide == 1);
            return;
        }
        if (moveType == 6) {
            moveTarget = fighters[activeSeat].findMeld(moveType, BattleData.NO_PLAY_TO_BEAT, false, false, turnSide == 1);
            return;
        }
        if (moveType == 5) {
            moveTarget = fighters[activeSeat].findMeld(moveType, BattleData.NO_PLAY_TO_BEAT, false, false, turnSide == 1);
            return;
        }
        // Types that are neither the table's type nor 5 or 6 are searched against lastMove.
        moveTarget = fighters[activeSeat].findMeld(moveType, lastMove, false, false, turnSide == 1);
    }

    /** Handles navigation while the player chooses a move. */
    private void moveCursor(int direction) {
        if (confirmed) {
            return;
        }
        switch (direction) {
            // Previous available move type
            case Canvas.UP: {
                // Example: lastMeldType 3 with types 0 and 5 available: the downward search over 2
                // and 1 finds nothing, so type 0 is chosen; the next UP starts from 8 and finds 5.
                int start = (fighters[activeSeat].lastMeldType == 0) ? 8 : fighters[activeSeat].lastMeldType;
                int i;
                for (i = start - 1; i >= 1; i--) {
                    if (moveAvailable[i]) {
                        fighters[activeSeat].lastMeldType = i;
                        selectMove(i);
                        break;
                    }
                }
                // A break leaves i at the type found, above 0; i falls to 0 only when the downward
                // search fails.
                if (i > 0) return;
                if (moveAvailable[0]) {
                    fighters[activeSeat].lastMeldType = 0;
                    selectMove(0);
                    return;
                }
                // Wrap-around: search from 7 down to just above the starting type.
                for (i = 7; i > start; i--) {
                    if (moveAvailable[i]) {
                        fighters[activeSeat].lastMeldType = i;
                        selectMove(i);
                        return;
                    }
                }
                break;
            }

            // Other tiles for the same move type
            case Canvas.LEFT:
            case Canvas.RIGHT: {
                if (fighters[activeSeat].lastMeldType != 0) {
                    // findBetter is asked for another tile set of the same type in the pressed
                    // direction. A result whose first value is negative is rejected, and
                    // moveTarget stays.
                    int[] better = fighters[activeSeat].findBetter(
                            fighters[activeSeat].lastMeldType,
                            direction, moveTarget,
                            lastMove, turnSide == 1,
                            fighters[activeSeat].lastMeldType == tableType);
                    if (better[0] >= 0) {
                        moveTarget = better;
                        return;
                    }
                }
                break;
            }

            // Next available move type
            case Canvas.DOWN: {
                // Example: lastMeldType 5 with types 0, 2 and 5 available: 6 and 7 fail and 8 % 8
                // gives 0, and from 0 the next press gives 2. The loop stops before it reaches the
                // current type again.
                int start = fighters[activeSeat].lastMeldType + 1;
                for (int i = start; i < 8 + fighters[activeSeat].lastMeldType; i++) {
                    int slot = i % 8;
                    if (moveAvailable[slot]) {
                        fighters[activeSeat].lastMeldType = slot;
                        selectMove(slot);
                        return;
                    }
                }
                break;
            }

            case Canvas.FIRE:
                // The first stage-2 pass has sequenceStep 0, so FIRE on that pass does nothing.
                // Once confirmed is set, every key is ignored until setStage clears it.
                if (sequenceStep >= 1) {
                    confirmed = true;
                }
                break;

            default:
                break;
        }
    }

    /** Marks a move type as available if the fighter can form it from the given tiles. */
    private void tryMove(int actor, int type, int[] primary, int[] fallback) {
        int[] result;
        // State changes only when a meld is found. Because stage 3 calls this for 6, then 5, then
        // tableType, the last type found stays selected with its tiles. Type 0 is never searched.
        if (type > 0 && (result = fighters[actor].findMeld(type, primary, false, false, false))[0] >= 0) {
            moveAvailable[type] = true;
            fighters[activeSeat].lastMeldType = type;
            moveTarget = result;
        }
    }

    private void scoreRound(int winner) {
        // The other fighters are scored before the actor's addRoundWin, and updateBets runs
        // last.
        for (int i = 0; i < 4; i++) {
            if (i != winner) {
                fighters[i].computeScore();
            }
        }

        fighters[winner].addRoundWin();

        GameAssets.gameState.updateBets(false, fighters);
    }

    /**
     * Updates places, combo and streak statistics after a round and builds
     * the score bars of the result screen.
     */
    private void updateStats() {
        // rankSeats runs first; afterwards order[0] and order[3] are first and
        // last place.
        GameAssets.gameState.rankSeats();

        firstPlace = GameAssets.gameState.order[0];
        lastPlace = GameAssets.gameState.order[3];

        if (GameAssets.hardMode) {
            // Hard mode, free play: lastPlaceStreak counts consecutive rounds in which the same
            // character (slotIds[lastPlace]) finishes last. Only last place's lastPlaceStreaks shows it.
            if (GameAssets.gameState.isBasicMode()) {
                if (slotIds[lastPlace] == GameAssets.gameState.lastPlaceCharacter) {
                    GameAssets.gameState.lastPlaceStreak++;
                } else {
                    GameAssets.gameState.lastPlaceCharacter = slotIds[lastPlace];
                    GameAssets.gameState.lastPlaceStreak = 1;
                }
                for (int i = 0; i < 4; i++) {
                    lastPlaceStreaks[i] = (i == lastPlace) ? GameAssets.gameState.lastPlaceStreak : 0;
                }
            } else {
                // In story mode the loops visit each of the eight charStats rows for each seat.
                // When the player is last, the row 0 / seat 0 visit raises playerRecord[6], capped
                // at 10; when the player is not last, every other visit sets it to 0.
                for (int i = 0; i < 8; i++) {
                    for (int j = 0; j < 4; j++) {
                        if (i == 0 && j == 0 && lastPlace == 0) {
                            GameAssets.playerRecord[6]++;
                            if (GameAssets.playerRecord[6] >= 10) {
                                GameAssets.playerRecord[6] = 10;
                            }
                        } else {
                            if (lastPlace != 0) {
                                GameAssets.playerRecord[6] = 0;
                            }
                            // charStats column 7 counts consecutive last places of a character,
                            // capped at 10, and lastPlaceStreak takes its value. The column is cleared
                            // for the characters in the match that did not finish last.
                            if (GameAssets.charStats[i][0] == slotIds[lastPlace] && lastPlace == j) {
                                GameAssets.charStats[i][7]++;
                                if (GameAssets.charStats[i][7] >= 10) {
                                    GameAssets.charStats[i][7] = 10;
                                }
                                GameAssets.gameState.lastPlaceStreak = GameAssets.charStats[i][7];
                            } else {
                                if (GameAssets.charStats[i][0] == slotIds[j]) {
                                    GameAssets.charStats[i][7] = 0;
                                }
                            }
                        }
                    }
                }
                // When the player wins, every charStats row whose character is at the table gets
                // column 3 raised, column 5 lowered (but not below 0) and column 6 raised, and
                // ratingOf decides whether applyRewards runs for that row.
                if (firstPlace == 0) {
                    GameAssets.playerRecord[2]++;
                    if (++GameAssets.gameState.winStreak > GameAssets.playerRecord[5]) {
                        GameAssets.playerRecord[5] = GameAssets.gameState.winStreak;
                    }
                    for (int i = 0; i < 8; i++) {
                        for (int j = 0; j < 4; j++) {
                            if (GameAssets.charStats[i][0] == slotIds[j]) {
                                GameAssets.charStats[i][3]++;
                                GameAssets.charStats[i][5]--;
                                if (GameAssets.charStats[i][5] <= 0) {
                                    GameAssets.charStats[i][5] = 0;
                                }
                                GameAssets.charStats[i][6]++;
                                int rating;
                                if ((rating = ratingOf(i)) >= 0) {
                                    applyRewards(i, rating);
                                }
                            }
                        }
                    }
                } else {
                    // Otherwise the loss is counted, winStreak restarts at 0, and the winning
                    // character's row gets column 2 raised.
                    GameAssets.playerRecord[3]++;
                    GameAssets.gameState.winStreak = 0;
                    for (int i = 0; i < 8; i++) {
                        if (GameAssets.charStats[i][0] == slotIds[firstPlace]) {
                            GameAssets.charStats[i][2]++;
                        }
                    }
                }
            }
            // bonus = scoreDelta × (lastPlaceStreak - 1). With a combo of 3 and scoreDelta -12, bonus
            // is -24; a combo of 1 gives 0. bonus keeps its previous value whenever this is
            // skipped.
            if (GameAssets.gameState.lastPlaceStreak >= 1) {
                bonus = fighters[lastPlace].scoreDelta
                        * (GameAssets.gameState.lastPlaceStreak - 1);
            }
        }

        deltaDigits = new byte[4][6];
        chipDigits = new byte[4][9];
        for (int i = 0; i < 4; i++) {
            // Each deltaDigits row is replaced by a 6-glyph toDigitGlyphs result.
            deltaDigits[i] = GameAssets.toDigitGlyphs(fighters[i].scoreDelta, 6, true);
        }
    }

    /**
     * Recomputes the level of every fighter in the match from its base level
     * and its record, clamped to 0..3.
     */
    private static void updateLevels() {
        int skip = 0;
        int combo = 0;
        int count = 0;

        // A character's level rises with column 3, counted on player wins with it at the table,
        // and falls with column 2, counted on its own wins.
        for (int m = 0; m < 8; m++) {
            for (int s = 0; s < 4; s++) {
                int teamId = slotIds[s];
                if (GameAssets.charStats[m][0] == teamId) {
                    int score;

                    // The +1 and -1 cancel, so the result is ORDER_TABLE + (col3 - col2) / 2,
                    // truncated toward zero and clamped to 0..3. Example: base 1 with columns 5
                    // and 1 gives 3; base 1 with columns 0 and 3 gives 1 + (-1) = 0.
                    score = (BattleData.ORDER_TABLE[teamId] + 1)
                            + (GameAssets.charStats[m][3] - GameAssets.charStats[m][2]) / 2
                            - 1;

                    if (score <= 0) {
                        score = 0;
                    }
                    if (score >= 3) {
                        score = 3;
                    }
                    // Stored by character id, not by charStats row.
                    CardHand.characterLevels[teamId] = score;
                }
            }
        }
    }

    /** Rolls the fighters of the match. */
    private static void pickMatchCharacters() throws Exception {
        slotIds = GameAssets.gameState.pickSlots(true);
        // -1 makes the first last place in free play start a streak of 1 instead of extending an
        // earlier one.
        GameAssets.gameState.lastPlaceCharacter = -1;
        if (GameAssets.gameState.countMeldPoints()) {
            GameAssets.gameState.updateChips(true);
        }
    }

    /** Wraps the message text and sets up fighters and scores. */
    private void loadResources() throws Exception {
        if (GameAssets.showTextBox) {
            battleLines = GameMain.wrapText(GameAssets.texts[11], 168);
            visibleLines = battleLines.length;
            boxHeight = visibleLines * textHeight + 24;
        }
        GameAssets.updateBossFlag(slotIds);
        // Once fighters is replaced, paint starts drawing.
        fighters = GameAssets.gameState.createHands(slotIds);

        lastPlaceStreaks = GameAssets.gameState.countLastPlaceStreaks(slotIds);
        positionOffsets[2] = positionOffsets[0] / 2;
        // Phase 7 polls deckReady after this.
        GameAssets.gameState.prepareDeck();
        GameAssets.gameState.showTurnArrow = true;
    }

    /** Counts the round, resets the fighters and finds who moves first. */
    private void startBattle() {
        // totalScore packs two counters: the units digit for free play and the rest for story
        // mode. Example with targetScore 5: free play at 34 becomes 35, and story mode at 37 (3 is
        // below 5) becomes 47. Stage 1 compares the same values with targetScore to decide on
        // phase 15.
        if (GameAssets.showTextBox
                && ((GameAssets.gameState.isBasicMode() && GameAssets.totalScore % 10 < GameAssets.targetScore)
                || (GameAssets.gameState.countMeldPoints()
                && GameAssets.totalScore / 10 < GameAssets.targetScore))) {
            if (GameAssets.gameState.isBasicMode()) {
                GameAssets.totalScore++;
            } else {
                GameAssets.totalScore = (GameAssets.totalScore / 10 + 1) * 10
                        + GameAssets.totalScore % 10;
            }
            GameAssets.saveSettings(true);
        }
        for (int i = 0; i < 4; i++) {
            fighters[i].reset();
        }
        // dealCards runs before the loop, which reads dealtLeadCard and builds each hand's melds
        // from the dealt tiles.
        GameAssets.gameState.dealCards(fighters);
        for (int i = 0; i < 4; i++) {
            // If several fighters have dealtLeadCard set, the last one wins. activeSeat, nextActor and
            // lastClaimer all start there, so a reset after passes returns to it until someone
            // claims.
            if (fighters[i].dealtLeadCard) {
                activeSeat = i;
                nextActor = i;
                lastClaimer = i;
            }
            fighters[i].buildMelds();
        }
        // Stage 1 clears the table and starts the dealing animation.
        setStage(1);
    }

    private void handleKey() throws Exception {
        // Keys other than the two soft keys; -6 and -7 are handled at the end.
        if (softKey != -6 && softKey != -7) {
            // 48 is the key code of the 0 key (Canvas.KEY_NUM0). With bonusEnabled it is consumed
            // in every stage, and in stage 2 it spends one peeksLeft to open stage 16.
            if (softKey == Canvas.KEY_NUM0 && GameAssets.bonusEnabled) {
                if (stage == 2 && peeksLeft > 0) {
                    peeksLeft--;
                    setStage(16);
                }
                clearKeyInput();
                return;
            }
            // Every path clears the key once handled, so one press acts once.
            switch (canvasFrames) {
                case 8:
                    // In phase 8, navigation keys work only in stage 2; other stages drop the key.
                    if (stage != 2) {
                        break;
                    }
                    switch (navAction) {
                        case Canvas.UP:
                        case Canvas.LEFT:
                        case Canvas.RIGHT:
                        case Canvas.DOWN:
                        case Canvas.FIRE:
                            moveCursor(navAction);
                            clearKeyInput();
                            return;
                        default:
                            clearKeyInput();
                            return;
                    }
                case 9:
                case 10:
                case 14:
                case 15:
                    switch (navAction) {
                        case Canvas.UP:
                        case Canvas.LEFT:
                        case Canvas.RIGHT:
                        case Canvas.DOWN:
                        case Canvas.FIRE:
                            exitRequested = true;
                            clearKeyInput();
                            return;
                        default:
                            clearKeyInput();
                            return;
                    }
                default:
                    break;
            }
            clearKeyInput();
            return;
        }
        // Soft keys
        switch (canvasFrames) {
            case 8:
                // The pause dialog opens only for the -6 soft key in free play. selectedItem() is
                // read right after startScreen returns. Choice 10 leaves through canvasFrames 12
                // with paused still set; any other choice resumes.
                if (softKey == -6 && GameAssets.gameState.isBasicMode()) {
                    MidiPlayer.stopCurrent();
                    paused = true;
                    MenuScreen dialog = new MenuScreen(2);
                    dialog.parentScreen = this;
                    clearKeyInput();
                    GameMain.startScreen(dialog);
                    if (dialog.selectedItem() == 10) {
                        canvasFrames = 12;
                        break;
                    }
                    paused = false;
                }
                break;
            // Either soft key also leaves the result and message phases.
            case 9:
            case 10:
            case 14:
            case 15:
                exitRequested = true;
                break;
            default:
                break;
        }
        clearKeyInput();
    }

    /** Action type for a fighter's reaction, by its candidate count. */
    private short reactionFor(int slot) {
        // Example: 7 candidates give action 1, 10 give 2 and 5 give 0.
        if (fighters[slot].candidateCount >= 9) {
            return 2;
        }
        if (fighters[slot].candidateCount >= 6) {
            return 1;
        }
        return 0;
    }

    /** Action type for the first or second step of stages 12 and 13. */
    private static short actionFor(int chain, int tick) {
        // Stage 12 plays 9 then 10, and stage 13 plays 11 then 12. Action 10 picks random seats;
        // the others take the seat the caller gives.
        if (chain == 12) {
            if (tick == 1) {
                return 9;
            }
            return 10;
        }
        if (tick == 1) {
            return 11;
        }
        return 12;
    }

    // =====================================================================
    // Main loop
    // =====================================================================

    public final GameMain step() throws Exception {
        // step() is the screen's main loop, and canvasFrames selects the phase. 4 and 5 load, 6
        // plays the card intro (newMatch only) and 7 waits for the round. 8 is the battle, 13 and
        // 14 settle the round, 9 and 10 show the match result and 15 shows the round-limit
        // message. 11 and 12 leave by returning the next screen.
        canvasFrames = 4;
        stageTicks = 0;
        // slot is the seat that stage 11 steps through; as a local it keeps its value across
        // passes of the loop.
        short slot = 0;
        clearKeyInput();

        while (true) {
            // Each pass does one step of the current phase, then either waits waitFrames through
            // waitFrame and lowers cooldown, or sleeps waitFrames through sleepMillis, unless the
            // phase returns a new screen.
            boolean doWait = false;
            int waitFrames = 100;
            switch (canvasFrames) {
                case 4:
                case 5: {
                    // Phases 4 and 5 load in one pass and go straight to 6 or 7.
                    loadResources();
                    turnTicks = 0;
                    secondsLeft = 10;
                    if (GameAssets.bonusEnabled) {
                        // peeksLeft is how many times stage 16 can be opened this battle. It
                        // comes from column 1 of rows 7 and 9 of the level's block.
                        peeksLeft = GameAssets.rewardRows[11 * GameAssets.gameState.level + 7][1]
                                + GameAssets.rewardRows[11 * GameAssets.gameState.level + 9][1];
                    }
                    // In story mode the bets are refreshed before the deal starts.
                    if (GameAssets.gameState.countMeldPoints()) {
                        GameAssets.gameState.updateBets(true, null);
                    }

                    if (newMatch) {
                        canvasFrames = 6;
                    } else {
                        canvasFrames = 7;
                    }
                    MidiPlayer.stopCurrent();
                    stageTicks = 0;
                    break;
                }

                case 6: {
                    // Fifteen waited passes at waitFrames 200 raise turnTicks from 0 to 15, and
                    // the next pass moves to phase 7.
                    if (turnTicks < 15) {
                        waitFrames = 200;
                        turnTicks++;
                        doWait = true;
                    } else {
                        canvasFrames = 7;
                        stageTicks = 0;
                        turnTicks = 0;
                    }
                    break;
                }

                case 7: {
                    switch (stageTicks) {
                        case 0:
                            // deckReady is polled without a frame wait; doWait stays false, so
                            // the pass ends in sleepMillis.
                            if (GameAssets.gameState.deckReady) {
                                startBattle();
                                stageTicks++;
                            }
                            break;
                        case 1:
                            // Six waited passes raise turnTicks from 0 to 6, and the next pass
                            // starts phase 8 with stageTicks 0.
                            if (turnTicks <= 5) {
                                turnTicks++;
                                doWait = true;
                            } else {
                                canvasFrames = 8;
                                stageTicks = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }

                case 8: {             // main in-battle loop
                    // Every battle pass waits a frame unless its stage turns doWait off.
                    doWait = true;
                    switch (stage) {
                        case 1: {       // dealing
                            switch (sequenceStep) {
                                case 0:
                                    turnTicks = 0;
                                    sequenceStep++;
                                    break;
                                case 1:
                                    // The deal sound plays on every pass of the first reveal,
                                    // fourteen in all.
                                    GameAssets.sounds[3].play(1);
                                    if (turnTicks < 13) {
                                        turnTicks++;
                                    } else {
                                        sequenceStep++;
                                    }
                                    break;
                                case 2:
                                    turnTicks = 0;
                                    sequenceStep++;
                                    break;
                                case 3:
                                    if (turnTicks < 13) {
                                        turnTicks++;
                                    } else {
                                        sequenceStep = 0;
                                        turnTicks = 0;
                                        // After dealing, the first condition that holds picks what
                                        // comes next: the phase-15 message, the stage-14 peek, the
                                        // stage-11 reactions, stage 15 with TargetPickScreen, or
                                        // stage 3. Stages 14 and 11 chain on to the later ones, so
                                        // the enabled steps run in that order before stage 3.
                                        if (GameAssets.showTextBox
                                                && ((GameAssets.gameState.isBasicMode()
                                                && GameAssets.totalScore % 10 >= GameAssets.targetScore)
                                                || (GameAssets.gameState.countMeldPoints()
                                                && GameAssets.totalScore / 10 >= GameAssets.targetScore))) {
                                            canvasFrames = 15;
                                        } else if (GameAssets.bonusEnabled) {
                                            setStage(14);
                                        } else if (GameAssets.isBoss) {
                                            setStage(11);
                                        } else if (GameAssets.extraMode) {
                                            setStage(15);
                                        } else {
                                            setStage(3);
                                            // The left command label is texts[53] only in free
                                            // play, where the -6 soft key opens the pause dialog.
                                            setCommandLabels(
                                                    GameAssets.gameState.isBasicMode()
                                                            ? GameAssets.texts[53] : "",
                                                    "");
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }

                        case 2: {       // player chooses a move
                            hintTicks++;
                            // Every tenth tick of stage 2 takes one from secondsLeft. The boss
                            // action fires only on the tick the count reaches exactly 0; later
                            // ticks keep counting below zero.
                            if (++tenthTicks % 10 == 0) {
                                secondsLeft--;
                                tenthTicks = 0;
                                if (secondsLeft == 0 && GameAssets.isBoss) {
                                    startAction((short) 5, -1);
                                }
                            }
                            // The boss action plays while the player is choosing.
                            if (currentAction >= 0) {
                                if (advanceAction()) {
                                    doWait = true;
                                }
                                actionTicks++;
                            }
                            // The first pass only arms FIRE; see moveCursor.
                            if (sequenceStep < 1) {
                                sequenceStep++;
                                break;
                            }
                            if (confirmed) {
                                // Confirming with type 0 selected replaces moveTarget with
                                // noPlay, the same value selectMove(0) uses.
                                if (fighters[activeSeat].lastMeldType == 0) {
                                    moveTarget = BattleData.noPlay();
                                }
                                // The chosen move is committed through stages 8 and 9.
                                setStage(8);
                            }
                            break;
                        }

                        case 3: {       // next fighter's turn
                            // Eight passes at the default 100 wait before the seat's move is
                            // prepared; the ninth pass does the work with waitFrames 400.
                            if (sequenceStep < 8) {
                                sequenceStep++;
                                break;
                            }
                            // After three passes the hand starts over
                            if (passCount >= 3) {
                                // Three passes in a row clear the table. clearTable(false) sets
                                // turnSide to 3, and the last claimer leads again.
                                clearTable(false);
                                nextActor = lastClaimer;
                            }
                            activeSeat = nextActor;
                            GameAssets.gameState.lastPlay = BattleData.noPlay();

                            if (fighters[activeSeat].isHuman()) {
                                for (int i = 0; i < 8; i++) {
                                    moveAvailable[i] = false;
                                }
                                // turnSide 2 means the claim must be answered. lastMeldType starts
                                // at 0 (pass), then 6, 5 and the table's type are tried in that
                                // order; 6 is skipped when the table holds 6, and 5 when it holds
                                // 5 or 6. If nothing is found the pass stays selected, and stage
                                // 2's confirm replaces the old moveTarget with noPlay.
                                if (turnSide != 1 && turnSide != 3) {
                                    fighters[activeSeat].lastMeldType = 0;
                                    if (tableType != 6) {
                                        tryMove(activeSeat,
                                                6, BattleData.NO_PLAY_TO_BEAT,
                                                GameAssets.gameState.lastPlay);
                                        if (tableType != 5) {
                                            tryMove(activeSeat,
                                                    5, BattleData.NO_PLAY_TO_BEAT,
                                                    GameAssets.gameState.lastPlay);
                                        }
                                    }
                                    tryMove(activeSeat,
                                            tableType, lastMove, GameAssets.gameState.lastPlay);
                                    // Passing is offered in every answer to a claim.
                                    moveAvailable[0] = true;
                                } else {
                                    // lastPlay is overwritten by each search and ends as the
                                    // type-1 result. That result becomes moveTarget, with type 1
                                    // preselected.
                                    for (int i = 6; i > 0; i--) {
                                        GameAssets.gameState.lastPlay = fighters[activeSeat].findMeld(i, BattleData.NO_PLAY_TO_BEAT,
                                                false, false, turnSide == 1);
                                        if (GameAssets.gameState.lastPlay[0] >= 0) {
                                            moveAvailable[i] = true;
                                        }
                                    }
                                    // Type 0 stays unavailable on a free lead, so the leader
                                    // cannot pass.
                                    fighters[activeSeat].lastMeldType = 1;
                                    moveTarget = GameAssets.gameState.lastPlay;
                                }
                                // The choosing stage starts with hintTicks at 0 and the available
                                // types counted.
                                hintTicks = 0;
                                countAvailableMoves();
                                setStage(2);
                            } else {
                                // Only computer fighters compute moveTarget here. Others reach
                                // stage 8 with the moveTarget they already hold.
                                if (fighters[activeSeat].isComputer()) {
                                    moveTarget = fighters[activeSeat].decide(fighters, turnSide,
                                            tableType, lastMove);
                                }
                                // Other seats go straight to the commit stage; the player goes
                                // through stage 2 first.
                                setStage(8);
                            }
                            waitFrames = 400;
                            break;
                        }

                        case 4: {       // round over
                            // Round-end pause: one pass sets turnTicks to 0, ten waited passes
                            // count it to 10, and the next moves to phase 13.
                            switch (stageTicks) {
                                case 0:
                                    turnTicks = 0;
                                    stageTicks++;
                                    break;
                                case 1:
                                    if (turnTicks < 10) {
                                        turnTicks++;
                                    } else {
                                        canvasFrames = 13;
                                        stageTicks = 0;
                                        turnTicks = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }

                        case 5: {
                            // Sub-state 0 prepares a 20-tick banner. Sub-state 1 goes to 3
                            // (banner) with effects on, to 2 in a boss battle without them, and to
                            // 5 otherwise. Sub-state 3 plays the banner, then in a boss battle
                            // goes to 2 with action 4 on the mover. Sub-state 2 starts random
                            // action 3 once nothing runs and goes to 4, which waits and goes to 5.
                            // Without effects a boss battle therefore skips action 4.
                            switch (stageTicks) {
                                case 0:
                                    turnTicks = 0;
                                    flashLength = 20;
                                    stageTicks++;
                                    break;

                                case 1:
                                    if (GameAssets.effectsEnabled) {
                                        stageTicks = 3;
                                    } else if (GameAssets.isBoss) {
                                        stageTicks++;
                                    } else {
                                        stageTicks = 5;
                                    }
                                    break;

                                case 2:
                                case 4:
                                    if (currentAction < 0) {
                                        if (stageTicks == 4) {
                                            stageTicks = 5;
                                        } else {
                                            turnTicks = flashLength;
                                            stageTicks = 4;
                                            startAction((short) 3, -1);
                                        }
                                    } else {
                                        if (advanceAction()) {
                                            doWait = true;
                                        }
                                        actionTicks++;
                                    }
                                    break;

                                case 3:
                                    if (turnTicks < flashLength) {
                                        // The sound plays on the pass that raises turnTicks from 1
                                        // to 2, the first frame on which the banner is painted.
                                        if (turnTicks == 1) {
                                            GameAssets.sounds[7].play(1);
                                        }
                                        turnTicks++;
                                        doWait = true;
                                    } else if (GameAssets.isBoss) {
                                        stageTicks = 2;
                                        startAction((short) 4, activeSeat);
                                    } else {
                                        stageTicks = 5;
                                    }
                                    break;

                                case 5:
                                    flashLength = 0;
                                    turnTicks = 0;
                                    stageTicks = 0;
                                    // The same boss check as finishTurn, made here because a claim
                                    // of type 5 or more does not reach it there.
                                    if (!bossEventShown && GameAssets.isBoss
                                            && fighters[0].tileCount > 0
                                            && fighters[0].tileCount <= 5) {
                                        setStage(10);
                                    } else {
                                        setStage(3);
                                    }
                                    break;

                                default:
                                    break;
                            }
                            break;
                        }

                        case 7: {
                            // Stage 7 waits until surrenderRequested is set, then goes to stage 5.
                            if (surrenderRequested) {
                                surrenderRequested = false;
                                setStage(5);
                            }
                            break;
                        }

                        case 8: {
                            // Stage 8 arms playPending, and stage 9 applies only while it is set
                            // and clears it afterwards. Each pass through stage 8 therefore
                            // applies exactly one move.
                            GameAssets.gameState.playPending = true;
                            // Turning showTurnArrow off hides the blinking arrow once a move is
                            // committed. loadResources turns it back on.
                            GameAssets.gameState.showTurnArrow = false;
                            setStage(9);
                            // This pass ends in sleepMillis rather than waitFrame, so cooldown is
                            // not lowered.
                            doWait = false;
                            break;
                        }

                        case 9: {       // apply the chosen move
                            // Without a pending move this pass only sleeps.
                            if (!GameAssets.gameState.playPending) {
                                doWait = false;
                                break;
                            }
                            // finishTurn must run before showPlayMarker is set, because nextTurn
                            // inside it clears the flag. activeSeat still names the mover until stage 3
                            // reassigns it, so paintBackground draws the claim marker at the right
                            // fighter.
                            GameAssets.gameState.playChosen(fighters[activeSeat], moveTarget);
                            finishTurn();
                            GameAssets.gameState.playPending = false;
                            showPlayMarker = true;
                            doWait = true;
                            break;
                        }

                        case 10: {
                            // The boss event: action 8 on the player, ten waited ticks, then
                            // random-target action 7 played to its end, then back to stage 3.
                            switch (stageTicks) {
                                case 0:
                                    bossEventShown = true;
                                    startAction((short) 8, 0);
                                    stageTicks++;
                                    break;
                                case 1:
                                    if (turnTicks < 10) {
                                        turnTicks++;
                                        doWait = true;
                                    } else {
                                        startAction((short) 7, -1);
                                        stageTicks++;
                                    }
                                    break;
                                case 2:
                                    if (currentAction >= 0) {
                                        // The return value is not needed here, since every pass of
                                        // this sub-state waits.
                                        advanceAction();
                                        actionTicks++;
                                        doWait = true;
                                    } else {
                                        stageTicks++;
                                    }
                                    break;
                                case 3:
                                    turnTicks = 0;
                                    stageTicks = 0;
                                    setStage(3);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }

                        case 11: {      // each opponent reacts in turn
                            // Seats 1 to 3 react in turn; each reaction plays to its end before
                            // the next starts, and slot 4 ends the walk.
                            switch (sequenceStep) {
                                case 0:
                                    slot = 1;
                                    sequenceStep++;
                                    break;
                                case 1:
                                    if (slot < 4) {
                                        startAction(reactionFor(slot), slot);
                                        sequenceStep++;
                                    } else {
                                        sequenceStep = 3;
                                    }
                                    break;
                                case 2:
                                    if (currentAction >= 0) {
                                        advanceAction();
                                        actionTicks++;
                                        doWait = true;
                                    } else {
                                        slot++;
                                        sequenceStep = 1;
                                    }
                                    break;
                                case 3:
                                    // With extraMode the reactions lead to stage 15; otherwise
                                    // play starts in stage 3.
                                    if (GameAssets.extraMode) {
                                        setStage(15);
                                    } else {
                                        setStage(3);
                                        setCommandLabels(
                                                GameAssets.gameState.isBasicMode()
                                                        ? GameAssets.texts[53] : "",
                                                "");
                                    }
                                    sequenceStep = 0;
                                    turnTicks = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }

                        case 12:
                        case 13: {
                            // Two actions play before the move is committed in stage 8: the first
                            // on the mover, then, ten ticks later, the second, which picks random
                            // seats in stage 12 and goes to lastClaimer in stage 13.
                            switch (stageTicks) {
                                case 0:
                                    startAction(actionFor(stage, 1), activeSeat);
                                    stageTicks++;
                                    break;
                                case 1:
                                    if (turnTicks < 10) {
                                        turnTicks++;
                                        doWait = true;
                                    } else {
                                        int actorIdx = (stage == 12) ? -1 : lastClaimer;
                                        startAction(actionFor(stage, 2), actorIdx);
                                        stageTicks++;
                                    }
                                    break;
                                case 2:
                                    if (currentAction >= 0) {
                                        advanceAction();
                                        actionTicks++;
                                        doWait = true;
                                    } else {
                                        stageTicks++;
                                    }
                                    break;
                                case 3:
                                    turnTicks = 0;
                                    stageTicks = 0;
                                    setStage(8);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }

                        case 14: {      // reward rows 0..2
                            switch (sequenceStep) {
                                case 0:
                                    // Row 0 shows seat 1.
                                    peekIndex = 0;
                                    turnTicks = 0;
                                    sequenceStep++;
                                    // The number counted down on the panel is column 2 of the
                                    // current reward row plus column 2 of row 3, both in this
                                    // level's 11-row block of rewardRows.
                                    peekCountdown = GameAssets.rewardRows[11 * GameAssets.gameState.level
                                            + peekIndex][2]
                                            + GameAssets.rewardRows[11 * GameAssets.gameState.level
                                            + 3][2];
                                    // pickCards gets seat peekIndex + 1 and the count in the row's
                                    // column 1. For each tile, the revealedCards it fills decides
                                    // whether paintPeekPanel draws the tile or sprite frame 12.
                                    BattleData.pickCards(fighters,
                                            revealedCards, peekIndex + 1,
                                            GameAssets.rewardRows[11 * GameAssets.gameState.level
                                                    + peekIndex][1]);
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                    // Each panel lasts 4 + 10 × count ticks, and peekCountdown
                                    // drops at turnTicks 13, 23 and so on. With a count of 2 the
                                    // panel runs 24 ticks, and the count reaches 0 on tick 23.
                                    if (turnTicks < 4 + 10
                                            * (GameAssets.rewardRows[11 * GameAssets.gameState.level
                                            + peekIndex][2]
                                            + GameAssets.rewardRows[11 * GameAssets.gameState.level
                                            + 3][2])) {
                                        if (turnTicks > 4
                                                && (turnTicks - 4) % 10 == 9) {
                                            peekCountdown--;
                                        }
                                        turnTicks++;
                                        doWait = true;
                                        break;
                                    }
                                    // sequenceStep 1, 2 and 3 show reward rows 0, 1 and 2
                                    // (peekIndex). The third row ends the sequence.
                                    if (sequenceStep == 3) {
                                        sequenceStep = 0;
                                        turnTicks = 0;
                                        peekCountdown = 0;
                                        peekIndex = 0;
                                        if (GameAssets.isBoss) {
                                            setStage(11);
                                        } else if (GameAssets.extraMode) {
                                            setStage(15);
                                        } else {
                                            setStage(3);
                                            setCommandLabels(
                                                    GameAssets.gameState.isBasicMode()
                                                            ? GameAssets.texts[53] : "",
                                                    "");
                                        }
                                    } else {
                                        // Next row: the panel moves to the next opponent with a
                                        // new countdown, and pickCards fills revealedCards for it.
                                        peekIndex++;
                                        peekCountdown = GameAssets.rewardRows[11 * GameAssets.gameState.level
                                                + peekIndex][2]
                                                + GameAssets.rewardRows[11 * GameAssets.gameState.level
                                                + 3][2];
                                        BattleData.pickCards(fighters,
                                                revealedCards, peekIndex + 1,
                                                GameAssets.rewardRows[11 * GameAssets.gameState.level
                                                        + peekIndex][1]);
                                        turnTicks = 0;
                                        sequenceStep++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }

                        case 15: {
                            switch (sequenceStep) {
                                case 0:
                                    turnTicks = 0;
                                    sequenceStep++;
                                    break;
                                case 1:
                                    sequenceStep++;
                                    break;
                                case 2:
                                    if (turnTicks < 5) {
                                        turnTicks++;
                                        doWait = true;
                                    } else {
                                        openTargetPicker(1);
                                        setStage(3);
                                        setCommandLabels(
                                                GameAssets.gameState.isBasicMode()
                                                        ? GameAssets.texts[53] : "",
                                                "");
                                        turnTicks = 0;
                                        sequenceStep = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }

                        case 16: {
                            // The peek opened with the 0 key: three panels for seats 1 to 3, each
                            // timed by the column-2 values of rows 7 and 8, then back to stage 2.
                            // Example: a sum of 3 gives 34 ticks per panel, with the count falling
                            // at 13, 23 and 33.
                            switch (sequenceStep) {
                                case 0:
                                    peekIndex = 0;
                                    turnTicks = 0;
                                    sequenceStep++;
                                    // revealedCards is cleared so that no marks left by stage 14 carry
                                    // into this panel.
                                    for (int m = 0; m < revealedCards.length; m++) {
                                        revealedCards[m] = false;
                                    }
                                    peekCountdown = GameAssets.rewardRows[11 * GameAssets.gameState.level
                                            + 7][2]
                                            + GameAssets.rewardRows[11 * GameAssets.gameState.level
                                            + 8][2];
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                    if (turnTicks < 4 + 10
                                            * (GameAssets.rewardRows[11 * GameAssets.gameState.level
                                            + 7][2]
                                            + GameAssets.rewardRows[11 * GameAssets.gameState.level
                                            + 8][2])) {
                                        if (turnTicks > 4
                                                && (turnTicks - 4) % 10 == 9) {
                                            peekCountdown--;
                                        }
                                        turnTicks++;
                                        doWait = true;
                                        break;
                                    }
                                    if (sequenceStep == 3) {
                                        sequenceStep = 0;
                                        turnTicks = 0;
                                        peekIndex = 0;
                                        peekCountdown = 0;
                                        // Back in stage 2, setStage has reset sequenceStep and
                                        // confirmed, so FIRE needs one pass again; moveAvailable,
                                        // moveTarget and the selected type are kept, and
                                        // secondsLeft did not count during the peek.
                                        setStage(2);
                                    } else {
                                        peekIndex++;
                                        peekCountdown = GameAssets.rewardRows[11 * GameAssets.gameState.level
                                                + 7][2]
                                                + GameAssets.rewardRows[11 * GameAssets.gameState.level
                                                + 8][2];
                                        turnTicks = 0;
                                        sequenceStep++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }

                        default:
                            break;
                    }
                    break;
                }

                case 9:
                case 10: {     // match result
                    switch (stageTicks) {
                        // Sub-state 0 builds the chip glyphs and looks for a seat out of chips, 1
                        // plays the result sound, 2 waits for a key and routes, and 3 and 4 run
                        // the free-play final sequence.
                        case 0: {
                            turnTicks = 0;
                            stageTicks++;

                            // Chips are updated before they are turned into nine glyphs each.
                            GameAssets.gameState.updateChips(false);
                            chipDigits = new byte[4][9];
                            for (int i = 0; i < 4; i++) {
                                chipDigits[i] = GameAssets.toDigitGlyphs(
                                        GameAssets.gameState.chips[i], 9, false);
                            }

                            // Stop at the first fighter without points
                            for (int i = 0; i < 4; i++) {
                                // Only the first fighter at or below zero counts. For an opponent
                                // in story mode, active is recomputed from canRetreat.
                                if (GameAssets.gameState.chips[i] <= 0) {
                                    if (GameAssets.gameState.countMeldPoints() && i != 0) {
                                        GameAssets.gameState.active = canRetreat(slotIds[i]);
                                    }
                                    done = true;
                                    break;
                                }
                            }
                            setCommandLabels(GameAssets.texts[56], "");
                            break;
                        }

                        case 1:
                            stageTicks++;
                            MidiPlayer.stopCurrent();
                            GameAssets.sounds[8].play(1);
                            break;

                        case 2: {
                            // The board stays up until a key sets exitRequested.
                            if (!exitRequested) {
                                doWait = true;
                                break;
                            }
                            exitRequested = false;
                            MidiPlayer.stopCurrent();
                            // In free play: if someone ran out of points, the final sequence of
                            // sub-states 3 and 4 follows. Otherwise accumulator grows and a new
                            // battle starts with the same slotIds.
                            if (GameAssets.gameState.isBasicMode()) {
                                if (done) {
                                    stageTicks++;
                                    break;
                                }
                                GameAssets.gameState.accumulator++;
                                canvasFrames = 11;
                                stageTicks = 0;
                                break;
                            }
                            // In story mode, the round scores are written to playerRecord and
                            // charStats before saveProgress, so the save includes them.
                            GameAssets.playerRecord[1] = GameAssets.gameState.chips[0];
                            // playerRecord[1] takes the player's chips and playerRecord[4] is
                            // raised by one; each opponent's chips go to column 1 of its charStats
                            // row.
                            GameAssets.playerRecord[4]++;
                            for (int i = 1; i < 4; i++) {
                                for (int j = 0; j < 8; j++) {
                                    if (slotIds[i] == GameAssets.charStats[j][0]) {
                                        GameAssets.charStats[j][1] = GameAssets.gameState.chips[i];
                                    }
                                }
                            }
                            // This snapshots nine CardHand.characterLevels entries, as updateLevels
                            // left them, before saving.
                            for (int i = 0; i < 9; i++) {
                                GameAssets.savedLevels[i] = CardHand.characterLevels[i];
                            }
                            GameAssets.saveProgress(true);
                            GameAssets.recordResult(GameAssets.playerRecord[1]);

                            // This is checked before the play-again dialog, so a run where every character is
                            // out ends at StoryMapScreen(4).
                            if (allCharactersBeaten()) {
                                turnTicks = 0;
                                stageTicks = 0;
                                lastPlaceStreaks = BattleData.emptyScores();
                                return new StoryMapScreen(4);
                            }

                            // The play-again dialog is offered in story mode only when nobody ran out of
                            // points. Its choice 2 starts another battle.
                            if (GameAssets.gameState.countMeldPoints() && !done) {
                                ChoiceDialog playAgainDialog = new ChoiceDialog(10, 4, 18);
                                playAgainDialog.parentScreen = this;
                                clearKeyInput();
                                GameMain.startScreen(playAgainDialog);
                                // Any other choice returns to the map.
                                if (playAgainDialog.getSelectedValue() == 2) {
                                    canvasFrames = 11;
                                    stageTicks = 0;
                                    break;
                                }
                                lastPlaceStreaks = BattleData.emptyScores();
                                return new StoryMapScreen(0);
                            }
                            done = false;
                            lastPlaceStreaks = BattleData.emptyScores();
                            // Reached when someone ran out or countMeldPoints is false. done is
                            // cleared, and the map gets 3 when the player has no chips left or
                            // active is false, 0 otherwise.
                            if (GameAssets.gameState.chips[0] <= 0) {
                                return new StoryMapScreen(3);
                            }
                            if (!GameAssets.gameState.active) {
                                return new StoryMapScreen(3);
                            }
                            return new StoryMapScreen(0);
                        }

                        case 3: {
                            stageTicks++;
                            MidiPlayer.stopCurrent();
                            int sound = 4;
                            // Sound 5 when the player finished first, 4 otherwise.
                            if (GameAssets.gameState.order[0] == 0) {
                                sound = 5;
                            }
                            GameAssets.sounds[sound].play(1);
                            break;
                        }

                        case 4:
                            // At least ten waited passes come before a key is acted on; a key
                            // stored earlier acts on the first pass after that.
                            if (turnTicks < 10) {
                                turnTicks++;
                            } else if (exitRequested) {
                                exitRequested = false;
                                lastPlaceStreaks = BattleData.emptyScores();
                                canvasFrames = 12;
                                stageTicks = 0;
                                break;
                            }
                            doWait = true;
                            break;

                        default:
                            break;
                    }
                    break;
                }

                case 11:
                    // The new screen has newMatch false, so it keeps slotIds and skips the card
                    // intro.
                    return new BattleScreen(false);

                case 12:
                    lastPlaceStreaks = BattleData.emptyScores();
                    // The boss flag is recomputed from an empty seat list before returning to the
                    // menu.
                    GameAssets.updateBossFlag(new int[0]);
                    return new MenuScreen(1);

                case 13:
                    switch (stageTicks) {
                        case 0:
                            // updateStats must run before the summary. It fixes firstPlace and
                            // lastPlace and builds deltaDigits, which canvasFrames 14 uses.
                            updateStats();
                            // Levels change only in story mode.
                            if (GameAssets.gameState.countMeldPoints()) {
                                updateLevels();
                            }
                            turnTicks = 0;
                            stageTicks++;
                            break;
                        case 1:
                            // Twenty waited ticks show the round-end bubbles that paint draws for
                            // this sub-state.
                            if (turnTicks < 20) {
                                turnTicks++;
                                doWait = true;
                            } else {
                                stageTicks = 0;
                                turnTicks = 0;
                                canvasFrames = 14;
                            }
                            break;
                        default:
                            break;
                    }
                    break;

                case 14: {       // settling of the round's points
                    switch (stageTicks) {
                        // Route with extraMode: 1 (first place's target), 3 and 4 (places 1 and
                        // 2), then 5 and 6 (settle everyone) and 7 (wait for a key). Each transfer
                        // is preceded by a jump to 8, which waits 15 ticks and returns to
                        // animCounter.
                        case 0:
                            turnTicks = 0;
                            placeIndex = 0;
                            // Without extraMode the targetSeat transfers of cases 1 to 4 are
                            // skipped, and settlement starts at case 5.
                            if (GameAssets.extraMode) {
                                stageTicks++;
                            } else {
                                stageTicks = 5;
                            }
                            setCommandLabels("", "");
                            break;

                        case 1:
                            // This applies only when first place targets last place. Otherwise
                            // placeIndex moves to second place, and case 3 checks the next places.
                            if (fighters[firstPlace].targetSeat == lastPlace) {
                                // Example: last place at -37 and first place targeting it: pending
                                // is 3 and 7, and sub-state 2 takes 37 more, leaving -74.
                                targetHit[firstPlace] = true;
                                pendingTransfer[lastPlace][0]
                                        = (byte) (-fighters[lastPlace].scoreDelta / 10);
                                pendingTransfer[lastPlace][1]
                                        = (byte) (-fighters[lastPlace].scoreDelta % 10);
                                stageTicks++;
                                animCounter = stageTicks;
                                stageTicks = 8;
                            } else {
                                // No hit: sub-state 2 is skipped and sub-state 3 checks the next
                                // place.
                                stageTicks += 2;
                                placeIndex++;
                            }
                            turnTicks = 0;
                            break;

                        case 2:
                            if (turnTicks < 10 && (pendingTransfer[lastPlace][0] > 0
                                    || pendingTransfer[lastPlace][1] > 0)) {
                                doWait = true;
                                fighters[lastPlace].scoreDelta -= pendingTransfer[lastPlace][0]
                                        + ((turnTicks == 9) ? pendingTransfer[lastPlace][1] : 0);
                                deltaDigits[lastPlace] = GameAssets.toDigitGlyphs(
                                        fighters[lastPlace].scoreDelta, 6, true);
                                turnTicks++;
                                break;
                            }
                            stageTicks++;
                            placeIndex++;
                            break;

                        case 3:
                            // placeIndex walks places 1 and 2. When that fighter's targetSeat is
                            // lastPlace, both its own pending amount and lastPlace's are taken
                            // from this fighter's scoreDelta.
                            if (fighters[GameAssets.gameState.order[placeIndex]].targetSeat == lastPlace) {
                                targetHit[GameAssets.gameState.order[placeIndex]] = true;
                                // Example: second place at -12 targeting last place: both get 1
                                // and 2, and over ten ticks second place rises to 0 while last
                                // place loses 12 more.
                                pendingTransfer[GameAssets.gameState.order[placeIndex]][0]
                                        = (byte) (-fighters[GameAssets.gameState.order[placeIndex]].scoreDelta / 10);
                                pendingTransfer[GameAssets.gameState.order[placeIndex]][1]
                                        = (byte) (-fighters[GameAssets.gameState.order[placeIndex]].scoreDelta % 10);
                                pendingTransfer[lastPlace][0]
                                        = (byte) (-fighters[GameAssets.gameState.order[placeIndex]].scoreDelta / 10);
                                pendingTransfer[lastPlace][1]
                                        = (byte) (-fighters[GameAssets.gameState.order[placeIndex]].scoreDelta % 10);
                                stageTicks++;
                                animCounter = stageTicks;
                                stageTicks = 8;
                            } else {
                                placeIndex++;
                                // After place 2 the walk ends and sub-state 5 follows.
                                if (placeIndex < 3) {
                                    stageTicks = 3;
                                } else {
                                    stageTicks += 2;
                                }
                            }
                            turnTicks = 0;
                            break;

                        case 4:
                            if (turnTicks < 10 && (pendingTransfer[lastPlace][0] > 0
                                    || pendingTransfer[lastPlace][1] > 0)) {
                                doWait = true;
                                fighters[GameAssets.gameState.order[placeIndex]].scoreDelta
                                        += pendingTransfer[GameAssets.gameState.order[placeIndex]][0]
                                        + ((turnTicks == 9) ? pendingTransfer[GameAssets.gameState.order[placeIndex]][1] : 0);
                                fighters[lastPlace].scoreDelta -= pendingTransfer[lastPlace][0]
                                        + ((turnTicks == 9) ? pendingTransfer[lastPlace][1] : 0);
                                deltaDigits[GameAssets.gameState.order[placeIndex]] = GameAssets.toDigitGlyphs(
                                        fighters[GameAssets.gameState.order[placeIndex]].scoreDelta, 6, true);
                                deltaDigits[lastPlace] = GameAssets.toDigitGlyphs(
                                        fighters[lastPlace].scoreDelta, 6, true);
                                turnTicks++;
                                break;
                            }
                            placeIndex++;
                            if (placeIndex < 3) {
                                stageTicks = 3;
                            } else {
                                stageTicks++;
                            }
                            turnTicks = 0;
                            break;

                        case 5:
                            // Example: places 2 and 3 at -10 and -20 and last at -30 with no bonus
                            // give first place a pending of 60; sub-state 6 raises each loser to 0
                            // while first place gains 60. A hard-mode bonus of -24 on a last place
                            // at -12 makes it -36, so first place collects 36 from it.
                            pendingTransfer[GameAssets.gameState.order[1]][0]
                                    = (byte) (-fighters[GameAssets.gameState.order[1]].scoreDelta / 10);
                            pendingTransfer[GameAssets.gameState.order[1]][1]
                                    = (byte) (-fighters[GameAssets.gameState.order[1]].scoreDelta % 10);
                            pendingTransfer[GameAssets.gameState.order[2]][0]
                                    = (byte) (-fighters[GameAssets.gameState.order[2]].scoreDelta / 10);
                            pendingTransfer[GameAssets.gameState.order[2]][1]
                                    = (byte) (-fighters[GameAssets.gameState.order[2]].scoreDelta % 10);
                            if (GameAssets.hardMode && bonus < 0) {
                                fighters[lastPlace].scoreDelta += bonus;
                            }
                            pendingTransfer[lastPlace][0]
                                    = (byte) (-fighters[lastPlace].scoreDelta / 10);
                            pendingTransfer[lastPlace][1]
                                    = (byte) (-fighters[lastPlace].scoreDelta % 10);
                            pendingTransfer[firstPlace][0]
                                    = (byte) (-(fighters[lastPlace].scoreDelta
                                    + fighters[GameAssets.gameState.order[1]].scoreDelta
                                    + fighters[GameAssets.gameState.order[2]].scoreDelta) / 10);
                            pendingTransfer[firstPlace][1]
                                    = (byte) (-(fighters[lastPlace].scoreDelta
                                    + fighters[GameAssets.gameState.order[1]].scoreDelta
                                    + fighters[GameAssets.gameState.order[2]].scoreDelta) % 10);
                            stageTicks++;
                            animCounter = stageTicks;
                            stageTicks = 8;
                            turnTicks = 0;
                            // updateBets sees the deltas with the bonus added but before the
                            // counting of sub-state 6.
                            GameAssets.gameState.updateBets(false, fighters);
                            break;

                        case 6:
                            // The count runs while last place's pending amount is nonzero, for at
                            // most ten ticks.
                            if (turnTicks < 10 && (pendingTransfer[lastPlace][0] > 0
                                    || pendingTransfer[lastPlace][1] > 0)) {
                                doWait = true;
                                fighters[firstPlace].scoreDelta
                                        += pendingTransfer[firstPlace][0]
                                        + ((turnTicks == 9) ? pendingTransfer[firstPlace][1] : 0);
                                fighters[GameAssets.gameState.order[1]].scoreDelta
                                        += pendingTransfer[GameAssets.gameState.order[1]][0]
                                        + ((turnTicks == 9) ? pendingTransfer[GameAssets.gameState.order[1]][1] : 0);
                                fighters[GameAssets.gameState.order[2]].scoreDelta
                                        += pendingTransfer[GameAssets.gameState.order[2]][0]
                                        + ((turnTicks == 9) ? pendingTransfer[GameAssets.gameState.order[2]][1] : 0);
                                fighters[lastPlace].scoreDelta
                                        += pendingTransfer[lastPlace][0]
                                        + ((turnTicks == 9) ? pendingTransfer[lastPlace][1] : 0);
                                deltaDigits[firstPlace]
                                        = GameAssets.toDigitGlyphs(
                                        fighters[firstPlace].scoreDelta, 6, true);
                                deltaDigits[
                                        GameAssets.gameState.order[1]]
                                        = GameAssets.toDigitGlyphs(
                                        fighters[
                                                GameAssets.gameState.order[1]].scoreDelta, 6, true);
                                deltaDigits[
                                        GameAssets.gameState.order[2]]
                                        = GameAssets.toDigitGlyphs(
                                        fighters[
                                                GameAssets.gameState.order[2]].scoreDelta, 6, true);
                                deltaDigits[lastPlace]
                                        = GameAssets.toDigitGlyphs(
                                        fighters[lastPlace].scoreDelta, 6, true);
                                turnTicks++;
                                break;
                            }
                            // Only first place's final scoreDelta is written back to deltas.
                            GameAssets.gameState.deltas[firstPlace]
                                    = fighters[firstPlace].scoreDelta;
                            stageTicks++;
                            turnTicks = 0;
                            break;

                        case 7:         // wait for a key
                            // Phase 10 when the player finished first, 9 otherwise; both paint the
                            // same board.
                            if (exitRequested) {
                                exitRequested = false;
                                stageTicks = 0;
                                turnTicks = 0;
                                animCounter = -1;
                                if (GameAssets.gameState.order[0] == 0) {
                                    canvasFrames = 10;
                                } else {
                                    canvasFrames = 9;
                                }
                                break;
                            }
                            doWait = true;
                            break;

                        case 8:         // short pause, then back to the saved sub-state
                            // Fifteen waited ticks, then back to the sub-state saved in
                            // animCounter, with turnTicks at 0 for its own count.
                            if (turnTicks < 15) {
                                turnTicks++;
                                doWait = true;
                            } else {
                                stageTicks = animCounter;
                                turnTicks = 0;
                            }
                            break;

                        default:
                            break;
                    }
                    break;
                }

                case 15: {            // message box shown when the round limit is reached
                    if (exitRequested) {
                        exitRequested = false;
                        stageTicks = 0;
                        // Each key press here calls openLink(1, null), and the phase stays at 15.
                        openLink(1, null);
                    } else {
                        doWait = true;
                    }
                    break;
                }

                default:
                    break;
            }

            // tick advances once per pass, before input, in every phase.
            tick++;

            // Input is read after the phase work, so a key acts on the next pass.
            handleKey();

            // Leaving through phase 12 skips the wait, so the next pass returns MenuScreen at
            // once.
            if (canvasFrames == 12) {
                doWait = false;
            }

            if (doWait) {
                GameMain.waitFrame(waitFrames);
                cooldown--;
                continue;
            }
            // Passes without doWait sleep waitFrames, 100 unless the phase set another value, and
            // leave cooldown alone.
            GameMain.sleepMillis(waitFrames);
        }
    }

    // =====================================================================
    // Helpers
    // =====================================================================

    private static int ratingOf(int place) {
        // The higher threshold is checked first. Column 6 at or above rangeTable[place][2] gives 1, at or
        // above rangeTable[place][1] gives 0, and anything lower gives -1, which means no reward.
        if (GameAssets.charStats[place][6] >= BattleData.rangeTable[place][2]) {
            // place is a charStats row index, since updateStats passes its row i. Example:
            // rangeTable values 3 and 6 with column 6 at 4 give 0.
            return 1;
        }
        if (GameAssets.charStats[place][6] >= BattleData.rangeTable[place][1]) {
            return 0;
        }
        return -1;
    }

    private static void applyRewards(int place, int rating) {
        int jx, j;
        // pairCodes holds two entries per character, one per rating. reward % 100 picks the row
        // and reward / 100 - 1 the block of three values. With six-entry rows, 203 writes
        // scoreTable2[3][3..5] into rewardRows[14][1..3] and rating + 1 into column 0.
        short reward = BattleData.pairCodes[place * 2 + rating];
        // Column 0 of the target row holds rating + 1, that is 1 or 2.
        GameAssets.rewardRows[11 + reward % 100][0] = rating + 1;

        // The loop copies half a scoreTable2 row, three values from a six-entry row.
        for (int i = 0; i < BattleData.scoreTable2[reward % 100].length / 2; i++) {
            GameAssets.rewardRows[11 + reward % 100][1 + i]
                    = BattleData.scoreTable2[reward % 100][(reward / 100 - 1) * 3 + i];
        }

        // Keep the higher reward level of each row
        for (j = 0; j < 11; j++) {
            // Columns 1 to 3 are copied while the second block's level is higher, and column 0 is
            // raised only after them, so the comparison gives the same answer for all three
            // columns. Example: level 1 in row j and 2 in row 11 + j copies the three values and
            // then sets level 2.
            for (jx = 1; jx < 4; jx++) {
                if (GameAssets.rewardRows[j][0] < GameAssets.rewardRows[11 + j][0]) {
                    GameAssets.rewardRows[j][jx] = GameAssets.rewardRows[11 + j][jx];
                }
            }
            if (GameAssets.rewardRows[j][0] < GameAssets.rewardRows[11 + j][0]) {
                GameAssets.rewardRows[j][0] = GameAssets.rewardRows[11 + j][0];
            }
        }
    }

    private static boolean allCharactersBeaten() {
        int i, alive = 0;
        // Returns false at the first row whose column 5 is above 0. Reaching the end means all
        // eight rows are at or below 0, so alive is 8 and the result is true.
        for (i = 0; i < 8; i++) {
            if (GameAssets.charStats[i][5] > 0) {
                return false;
            } else {
                alive++;
            }
        }
        if (alive >= 8) {
            return true;
        }
        return false;
    }

    /**
     * The character's charStats row is found by id (the last match, or row 0 if none). The result
     * is false when that row's column 5 is still above 0, or when a neighbor on MAP_NEIGHBORS
     * whose column 5 is above 0 has a negative column 1 or too few neighbors with a positive
     * column 1.
     */
    private static boolean canRetreat(int slotId) {
        int c = 0, i, j, alive = 0;

        for (i = 0; i < 8; i++) if (slotId == GameAssets.charStats[i][0]) c = i;

        if (GameAssets.charStats[c][5] > 0) {
            return false;
        }

        // Check the connected entries
        for (i = 0; i < StoryMapScreen.MAP_NEIGHBORS[c].length; i++) {
            j = StoryMapScreen.MAP_NEIGHBORS[c][i];
            if (GameAssets.charStats[j][5] > 0) {
                if (GameAssets.charStats[j][1] < 0) {
                    return false;
                }
                // alive adds up across all checked neighbors and is not reset between them.
                // Example: one live neighbor whose own neighbors have column 1 at 3, 0 and 4
                // counts 2, and the check passes.
                for (int k = 0; k < StoryMapScreen.MAP_NEIGHBORS[j].length; k++) {
                    int m = StoryMapScreen.MAP_NEIGHBORS[j][k];
                    if (GameAssets.charStats[m][1] > 0) {
                        alive++;
                    }
                }
                if (alive < 2) {
                    return false;
                }
            }
        }
        return true;
    }

    public final void onShow() {
        super.onShow();
        // In state 2 the screen injects a soft-key press. handleKey turns it into the pause dialog
        // during battle in free play, and into an exit request on the result and message
        // screens.
        if (getState() == 2) {
            MidiPlayer.stopCurrent();
            softKey = -6;  // act as if the left soft key was pressed
        }
    }
}
