/*
 * Holds the shared state of a four-seat card battle, along with static tables for layout and
 * rules. getInstance creates the single instance and allocates its arrays, and reset then sets
 * each seat's chips for the current gameMode. A round shuffles and deals the 52-card deck in
 * blocks of 13. It then copies each hand's scoreDelta into deltas, adds the deltas to chips
 * (clamped at 0) and sorts seats into order by delta. Nine character slots in characterStates are
 * freed, picked at random or gathered into four seat slots. Those slot ids feed createHands and
 * countLastPlaceStreaks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BattleData {
  /**
   * Null until the first getInstance call.
   */
  public static BattleData instance = null;
  public boolean playPending = false;
  public int level;
  /**
   * Holds the result of playMeld, or noPlay() (-1 then four zeros) after reset.
   */
  public int[] lastPlay;
  public int gameMode;
  /**
   * Per-seat change for the round: copied from each hand's scoreDelta by updateBets, or zeroed
   * when it clears.
   */
  public int[] deltas;
  /**
   * Per-seat chip totals; updateChips never leaves one below 0.
   */
  public int[] chips;
  /**
   * Seat indices sorted by descending delta by rankSeats.
   */
  public int[] order;
  public int startChips;
  public int chipsPerCard;
  public int lastPlaceStreak;
  public int accumulator;
  public int winStreak;
  public int lastPlaceCharacter = -1;
  private int[] deck;
  public int[] dealOrder;
  public boolean deckReady;
  /**
   * One entry per character: -1 marks it free, 0 marks it picked by markRandomOpponents, and
   * pickSlots moves a slot holding 1 to the front.
   */
  public int[] characterStates;
  public int[] wheelOrder = new int[] { 0, 1, 7, 2, 6, 3, 5, 4 };
  public static final short[][][] speechLayouts = new short[][][] { { { 0, 7, 0, 63, 1, 2, 3, 4, 65, -1, -1 }, { 0, 7, 0, 63, 5, 6, 7, 8, 65, -1, -1 }, { 0, 9, 0, 63, 9, 10, 11, 12, 13, 66, 66 } }, { { 8, 8, 14, 63, 15, 11, 16, 17, 45, 65, -1 }, { 6, 8, 14, 63, 18, 19, 8, 20, 6, 65, -1 }, { 4, 8, 14, 63, 21, 17, 18, 19, 66, 66, -1 } }, { { 6, 7, 14, 63, 5, 22, 6, 23, 64, -1, -1 }, { 2, 8, 14, 63, 3, 24, 25, 26, 13, 65, -1 }, { 8, 9, 14, 63, 27, 28, 24, 29, 26, 13, 65 } }, { { 6, 7, 6, 30, 31, 24, 32, 55, 65, -1, -1 }, { 8, 7, 9, 33, 34, 35, 36, 55, 65, -1, -1 }, { 2, 6, 3, 21, 11, 13, 55, 65, -1, -1, -1 }, { 4, 7, 9, 6, 37, 30, 13, 40, 65, -1, -1 } }, { { 0, 6, 38, 25, 39, 40, 66, 66, -1, -1, -1 }, { 0, 6, 35, 36, 6, 45, 66, 66, -1, -1, -1 }, { 0, 7, 42, 65, 43, 44, 6, 45, 65, -1, -1 }, { 0, 7, 17, 20, 37, 46, 47, 45, 65, -1, -1 } }, { { 6, 7, 7, 26, 6, 63, 48, 49, 65, -1, -1 }, { 8, 8, 9, 11, 12, 13, 63, 7, 26, 65, -1 }, { 2, 7, 9, 6, 37, 30, 13, 23, 64, -1, -1 }, { 4, 7, 42, 63, 48, 49, 8, 6, 65, -1, -1 } }, { { 2, 6, 3, 21, 25, 25, 45, 65, -1, -1, -1 } }, { { 6, 8, 38, 25, 39, 9, 7, 26, 50, 65, -1 }, { 2, 6, 9, 31, 24, 32, 45, 65, -1, -1, -1 }, { 2, 8, 33, 6, 51, 52, 24, 53, 23, 64, -1 }, { 4, 7, 9, 6, 15, 20, 37, 7, 13, -1, -1 } }, { { 0, 8, 0, 63, 3, 7, 26, 50, 41, 65, -1 } }, { { 4, 7, 27, 28, 21, 54, 6, 13, 65, -1, -1 }, { 6, 7, 43, 30, 21, 3, 54, 6, 65, -1, -1 }, { 2, 8, 15, 11, 16, 17, 65, 54, 6, 63, -1 }, { 8, 9, 27, 65, 38, 25, 39, 3, 21, 54, 6 } }, { { 0, 7, 30, 31, 55, 63, 21, 54, 6, -1, -1 } }, { { 6, 8, 52, 16, 3, 30, 56, 57, 55, 65, -1 }, { 6, 7, 0, 63, 9, 58, 3, 55, 65, -1, -1 }, { 6, 8, 4, 59, 39, 3, 26, 13, 40, 65, -1 } }, { { 8, 7, 9, 60, 30, 56, 57, 55, 65, -1, -1 }, { 6, 5, 61, 9, 24, 62, 65, -1, -1, -1, -1 }, { 8, 6, 9, 60, 7, 26, 55, 65, -1, -1, -1 } } };
  public static final short[] pairCodes = new short[] { 100, 200, 101, 201, 102, 202, 104, 105, 103, 203, 106, 206, 108, 110, 107, 109 };
  public static final short[][] ruleTable = new short[][] { { 5, 0, 1, 6, 3, 4, -1 }, { 5, 0, 1, 5, 3, 4, -1 }, { 5, 0, 1, 2, 3, 4, -1 }, { 6, 0, 1, 7, 8, 9, 10 }, { 4, 11, 12, 13, 14, -1, -1 }, { 4, 15, 16, 13, 14, -1, -1 }, { 4, 17, 18, 13, 14, -1, -1 }, { 3, 19, 20, 4, -1, -1, -1 }, { 6, 19, 20, 7, 8, 9, 10 }, { 6, 19, 20, 21, 22, 9, 10 }, { 6, 19, 20, 23, 22, 24, 25 } };
  public boolean showTurnArrow;
  public static final int[][] rangeTable = new int[][] { { 2, 5, 10 }, { 3, 5, 10 }, { 4, 5, 10 }, { 5, 5, 10 }, { 6, 5, 10 }, { 7, 5, 10 }, { 8, 5, 10 }, { 9, 5, 10 } };
  public static final short[][] scoreTable2 = new short[][] { { 6, 1, 0, 9, 1, 0 }, { 6, 1, 0, 9, 1, 0 }, { 6, 1, 0, 9, 1, 0 }, { 0, 2, 0, 0, 3, 0 }, { 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0 }, { 4, 0, 0, 2, 0, 0 }, { 1, 1, 4, 0, 0, 0 }, { 0, 1, 0, 0, 0, 0 }, { 1, 0, 0, 0, 0, 0 }, { 0, 0, 1, 0, 0, 0 } };
  public static final int[] BUBBLE_OFFSETS = new int[] { 18, 24, 18, 36, 18, 30, 18, 24, 12, 18 };
  public static final int[][] POS_TABLE = new int[][] { { 0, 180 }, { 180, 12 }, { 90, 0 }, { 0, 12 } };
  public static final int[][] CARD_OFFSET = new int[][] { { 42, 192 }, { 180, 12 }, { 96, 12 }, { 12, 12 } };
  public static final int[][] HIGHLIGHT_OFFSET = new int[][] { { 60, -12 }, { 0, 72 }, { 0, 72 }, { 60, 72 } };
  public static final int[][] SEL_OFFSET = new int[][] { { 66, -12 }, { 0, 78 }, { 0, 78 }, { 66, 78 } };
  public static final int[] BONUS_ICON_FRAMES = new int[] { 16, 14, 14, 15 };
  public static final int[] STREAK_ICON_FRAMES = new int[] { 13, 11, 11, 12 };
  public boolean paused;
  public static final int[] SPEECH_POSITIONS = new int[] { 12, 132, 120, 78, 66, 66, 12, 78 };
  public static final int[] VALUE_TABLE = new int[] { -1, 8000, 0, 0, 0, 0, 0 };
  public static final int[][] betTable = new int[][] { { -1, 2000, 0, 0, 0, 2, 0, 0 }, { -1, 2500, 0, 0, 0, 3, 0, 0 }, { -1, 3000, 0, 0, 0, 4, 0, 0 }, { -1, 3500, 0, 0, 0, 5, 0, 0 }, { -1, 4000, 0, 0, 0, 6, 0, 0 }, { -1, 4500, 0, 0, 0, 7, 0, 0 }, { -1, 5000, 0, 0, 0, 8, 0, 0 }, { -1, 5500, 0, 0, 0, 9, 0, 0 } };
  public static final int[] ORDER_TABLE = new int[] { 2, 0, 2, 1, 1, 2, 0, 1, 3 };
  public boolean active;
  public static final int[] NO_PLAY_TO_BEAT = new int[5];
  // Characters whose portraits the title screen cycles through.
  public static final int[] titleCharacters = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8 };
  // Row per reward level (pairCodes / 100 - 1): columns 1 and 2 are the costs of a cell's two rewards.
  public static final int[][] groupCosts = new int[][] { { 0, 2, 4 }, { 0, 4, 8 } };
  // Block of reward rows (11 rows each) that the map and the item list show: rows 11 to 21.
  public static final int levelId = 1;

  /**
   * The first call creates the shared instance and runs allocateState, which allocates the arrays
   * that reset and the update methods write into.
   */
  public static final BattleData getInstance() {
    if (instance == null) {
      instance = new BattleData();
      instance.allocateState();
    }
    return instance;
  }

  /**
   * Leaves chips, deltas, order, characterStates and messages null until allocateState runs.
   */
  public BattleData() {

    // 52 codes whose last two digits run 3 to 15 under each hundreds block; rankFrame and
    // pickCards read them with % 100.
    this.deck = new int[] { 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115, 203, 204, 205, 206, 207, 208, 209, 210, 211, 212, 213, 214, 215, 303, 304, 305, 306, 307, 308, 309, 310, 311, 312, 313, 314, 315, 403, 404, 405, 406, 407, 408, 409, 410, 411, 412, 413, 414, 415 };

    // Shuffled once in allocateState.
    this.dealOrder = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };

    this.showTurnArrow = true; this.paused = false; this.active = true;
  }

  public static void draw(Graphics g) {
    // Lays sprite 20 frame 0 over the area from y 108 down to (264, 264); frames 1 and 2 then sit
    // side by side at y 72, with frame 2 starting where frame 1's width ends.
    GameAssets.drawSpriteRow(g, 20, 0, GameAssets.originX, GameAssets.originY + 108, GameAssets.originX + 264, GameAssets.originY + 264);

    GameAssets.sprites[20].drawSprite(g, 1, GameAssets.originX, GameAssets.originY + 72);
    GameAssets.sprites[20].drawSprite(g, 2, GameAssets.originX + GameAssets.sprites[20].getWidth(1), GameAssets.originY + 72);
    GameAssets.sprites[20].drawSprite(g, 3, GameAssets.originX + 84, GameAssets.originY + 114);
    GameAssets.drawOverlay(g, 0);
  }

  /**
   * Draws nothing when rankFrame is negative. Meld types 0 and 7 show only the type frame (14 +
   * meldType), while other types add rank frame 1 + k and shift the type frame 24 px right.
   */
  public final void drawPlayLabel(Graphics g, int seat, int[] tiles, int meldType)
  {
    int k;
    if ((k = rankFrame(tiles, meldType)) < 0) {
      return;
    }
    GameAssets.sprites[35].drawSprite(g, 0, GameAssets.originX + CARD_OFFSET[seat][0], GameAssets.originY + CARD_OFFSET[seat][1]);
    if ((meldType != 0) && (meldType != 7)) {
      GameAssets.sprites[35].drawSprite(g, 1 + k, GameAssets.originX + CARD_OFFSET[seat][0], GameAssets.originY + CARD_OFFSET[seat][1]);
    }
    GameAssets.sprites[35].drawSprite(g, 14 + meldType, GameAssets.originX + CARD_OFFSET[seat][0] + ((meldType != 0) && (meldType != 7) ? 24 : 0), GameAssets.originY + CARD_OFFSET[seat][1]);
    // Seats other than 0 that made a meld (type not 0) also get marker frame 32 near their
    // POS_TABLE spot.
    if ((seat != 0) && (meldType != 0)) {
      GameAssets.sprites[19].drawSprite(g, 32, GameAssets.originX + POS_TABLE[seat][0] + 18, GameAssets.originY + POS_TABLE[seat][1] + 66);
    }
  }

  /**
   * Picks the rank from the meld's last tile (index meldSizes[type] - 1); types 3 and 6 use 14
   * when the first tile's value is 15. Ranks 13 and 14 then map to 0 and 1: a last tile 314 gives
   * k 13, so frame 0, and 207 gives 6. Other types return 0.
   */
  private static int rankFrame(int[] tiles, int meldType)
  {
    int m = 0; int k = 0;
    switch (meldType) {
    default:
      break;
    case 1:
    case 2:
    case 4:
    case 5:
      k = tiles[(CardHand.meldSizes[meldType] - 1)] % 100 - 1;
      break;
    case 3:
    case 6:
      if (tiles[0] % 100 - 1 == 14)
        k = 14;
      else
        k = tiles[(CardHand.meldSizes[meldType] - 1)] % 100 - 1;
      break;
    }
    if (k == 13)
      m = 0;
    else if (k == 14)
      m = 1;
    else
      m = k;
    return m;
  }

  /**
   * Must run before reset, because updateBets and updateChips write into deltas and chips, and
   * showMessage needs messages.
   */
  private void allocateState()
  {
    this.chips = new int[4];
    this.deltas = new int[4];
    this.order = new int[4];
    this.characterStates = new int[9];
    this.messages = new TextScreen(7);
    showMessage("gameMessage", 16, 16, 0);
    GameMain.shuffle(this.deck);
    GameMain.shuffle(this.dealOrder);
  }

  public final void reset() {
    this.startChips = (this.gameMode == 0 ? 1000 : 2000);
    this.chipsPerCard = (this.gameMode == 0 ? 1 : 10);
    // Clears deltas before the chip pass; with clear set, hands is not read, so null is accepted.
    updateBets(true, null);
    // Mode 0 gives every seat startChips; other modes load chips from the stored records.
    updateChips(true);
    this.deckReady = false;
    this.level = 0;
    this.lastPlay = noPlay();
  }

  public final void clearCharacterStates() {
    // -1 marks a slot as free for markRandomOpponents and pickSlots.
    for (int i = 0; i < 9; i++) {
      this.characterStates[i] = -1;
    }
  }

  /**
   * ids is indexed by seat and needs at least four entries, although ids[0] is not read.
   */
  public final int[] countLastPlaceStreaks(int[] ids)
  {
    int[] compactArr = new int[4];
    // Mode 1 uses table values; every other mode copies BattleScreen.lastPlaceStreaks.
    if (countMeldPoints())
      for (int i = 0; i < 4; i++) {
        if (i == 0) {
          compactArr[0] = GameAssets.playerRecord[6];
        } else {
          // Takes column 7 of the charStats row whose column 0 equals this seat's id; with no
          // match it stays 0, with several the last wins.
          for (int j = 0; j < 8; j++)
            if (ids[i] == GameAssets.charStats[j][0])
              compactArr[i] = GameAssets.charStats[j][7];
        }
      }
    else
      for (int i = 0; i < 4; i++) {
        compactArr[i] = BattleScreen.lastPlaceStreaks[i];
      }
    return compactArr;
  }

  public static int[] emptyScores() {
    return new int[] { 0, 0, 0, 0 };
  }

  public static int[] noPlay() {
    return new int[] { -1, 0, 0, 0, 0 };
  }

  public final boolean isBasicMode() {
    boolean isBasic;

    if (this.gameMode == 0) {
      isBasic = true;
    } else isBasic = false;

    return isBasic;
  }

  public final boolean countMeldPoints() {
    boolean isMeldPoints;
    if (this.gameMode == 1) {
      isMeldPoints = true;
    } else isMeldPoints = false;

    return isMeldPoints;
  }

  // Every computer seat plays with its own strategy.
  public static boolean isAiDisabled() {
    return false;
  }

  /**
   * Always false, so rotateSeat leaves seats unchanged, prepareDeck always shuffles and seat 0
   * gets hand kind 1.
   */
  public static boolean isAllComputer() {
    return false;
  }

  /**
   * True as soon as any slot is 0; slots holding 1 or other values do not count.
   */
  public final boolean hasOpponents()
  {
    for (int i = 0; i < 9; i++) {
      if (this.characterStates[i] == 0) {
        return true;
      }
    }
    return false;
  }

  public final void pickRandomOpponents(int count) {
    markRandomOpponents(count, this.characterStates);
  }

  // Marks `count` distinct free (-1) slots as taken (0), picked at random.
  private static void markRandomOpponents(int count, int[] slots) {
    // A draw that lands on a taken slot is retried by stepping i back, so count must not exceed
    // the number of -1 slots or the loop never ends.
    for (int i = 0; i < count; i++) {
      int j = GameMain.randomRange(0, 8);
      if (slots[j] == -1)
        slots[j] = 0;
      else
        i--;
    }
  }

  /**
   * After the shuffle, when useCardArt is set, all 52 entries are replaced by the 4×13 grid that
   * loadCards fills, row i filling deck[i*13 .. i*13+12].
   */
  public final void prepareDeck() {
    if (!isAllComputer()) {
      GameMain.shuffle(this.deck);
      if (GameAssets.useCardArt) {
        int[][] cards = new int[4][13];
        GameAssets.loadCards("card", cards);
        for (int i = 0; i < 4; i++)
          for (int j = 0; j < 13; j++)
            this.deck[(i * 13 + j)] = cards[i][j];
      }
      this.deckReady = true;
    }
    else {
      this.deckReady = false;
    }
  }

  public final void dealCards(CardHand[] hands) {
    // Seat i gets the 13 consecutive cards starting at i*13.
    for (int i = 0; i < 4; i++)
      hands[rotateSeat(i)].addTiles(this.deck, i * 13, 13);
  }

  /**
   * Returns the first matching index, or -1.
   */
  private static int indexOf(int[] values, int value)
  {
    for (int i = 0; i < values.length; i++) {
      if (values[i] == value) {
        return i;
      }
    }
    return -1;
  }

  private int rotateSeat(int seat)
  {
    // Makes the dealer seat 0: with level 1, seat 1 maps to 0 and seat 0 to 3.
    if (isAllComputer())
      return (seat + (4 - this.level)) % 4;
    return seat;
  }

  /**
   * Rotates the first four entries left so the found value leads, working from a copy because
   * values is rewritten in place. {5,2,7,1} with value 7 (index 2) becomes {7,1,5,2}; index 0 or
   * -1 leaves the array unchanged.
   */
  private void rotateToFront(int[] values, int value)
  {
    int[] copy = new int[4];
    for (int i = 0; i < 4; i++) {
      copy[i] = values[i];
    }
    int found;
    if ((found = indexOf(values, value)) > 0)
      for (int j = 0; j < 4; j++)
        values[j] = copy[((j + found) % 4)];
  }

  /**
   * Gathers up to four slot indices in ascending order: taken ones (not -1) or free ones (-1).
   * Unfilled positions stay 0.
   */
  public final int[] pickSlots(boolean taken)
  {
    int m = 0;
    int[] slots = new int[4];
    int j = 0;
    for (int k = 0; k < 9; k++) {
      if (((taken) && (this.characterStates[k] != -1)) || ((!taken) && (this.characterStates[k] == -1))) {
        slots[(m++)] = k;

        // Remembers the last slot in state 1; with none, j stays 0, so slot 0 is moved to the
        // front if it was picked.
        if (this.characterStates[k] == 1) {
          j = k;
        }

        if (m == 4)
        {
          break;
        }
      }
    }
    // Shuffles first, so only the front seat is fixed and the other three come in random order.
    GameMain.shuffle(slots);
    if (taken) {
      rotateToFront(slots, j);
    }
    return slots;
  }

  public final CardHand[] createHands(int[] slots)
  {
    int[] kinds;
    if (isAllComputer())
      kinds = new int[] { 0, 0, 0, 0 };
    else
      kinds = new int[] { 1, 0, 0, 0 };

    CardHand[] hands = new CardHand[4];
    // Each hand gets its kind, its seat number j and the character slot from slots[j].
    for (int j = 0; j < 4; j++)
      hands[j] = new CardHand(kinds[j], j, slots[j]);
    return hands;
  }

  public final void updateBets(boolean clear, CardHand[] hands)
  {
    for (int i = 0; i < 4; i++)
      this.deltas[i] = (clear ? 0 : hands[i].scoreDelta);
  }

  public final void updateChips(boolean initial)
  {
    for (int i = 0; i < 4; i++) {
      if (isBasicMode()) {
        this.chips[i] = (initial ? this.startChips : this.chips[i] + this.deltas[i]);
      } else if (initial) {
        // This is rewritten on every pass, so seat 0 always ends at playerRecord[1] even when its
        // slot id matches a charStats row.
        this.chips[0] = GameAssets.playerRecord[1];
        for (int j = 0; j < 8; j++)
          if (BattleScreen.slotIds[i] == GameAssets.charStats[j][0]) {
            this.chips[i] = GameAssets.charStats[j][1];
            break;
          }
      }
      else {
        this.chips[i] += this.deltas[i];
      }
      // The clamp applies in every branch: 30 chips with a delta of -50 become 0.
      if (this.chips[i] <= 0)
        this.chips[i] = 0;
    }
  }

  /**
   * Swaps each pair that is out of order, for a descending result. Deltas {-5,10,0,10} give order
   * {1,3,2,0}, with the tie between seats 1 and 3 kept in seat order.
   */
  public final void rankSeats()
  {
    int m = 0;
    this.order = new int[] { 0, 1, 2, 3 };
    for (int k = 0; k < 4; k++)
      for (int j = k + 1; j < 4; j++)
        if (this.deltas[this.order[k]] < this.deltas[this.order[j]]) {
          m = this.order[k];
          this.order[k] = this.order[j];
          this.order[j] = m;
        }
    if (isBasicMode())
      for (int k = 0; k < 4; k++)
        if (this.chips[k] < 0)
          this.chips[k] = 0;
  }

  /**
   * picked needs 13 entries. A count of 13 marks all; a smaller count marks that many distinct
   * indices, skipping tiles whose value is 15. It retries until done, so the hand must hold enough
   * such tiles.
   */
  public static void pickCards(CardHand[] hands, boolean[] picked, int seat, int count) {
    for (int j = 0; j < 13; j++) {
      picked[j] = (count == 13);
    }
    if (count < 13)
      for (int j = 0; j < count; j++) {
        int k = GameMain.randomRange(0, hands[seat].tileCount);
        if ((!picked[k]) && (hands[seat].tileAt(k) % 100 != 15))
          picked[k] = true;
        else
          --j;
      }
  }

  public final void playChosen(CardHand hand, int[] indices)
  {
    // The hand's own lastMeldType picks the meld kind for playMeld.
    this.lastPlay = hand.playMeld(hand.lastMeldType, indices);
  }

  private void showMessage(String text, int x, int y, int style) {
    // Needs messages, which allocateState creates before its first call.
    this.messages.setContent(text, x, y, style);
  }

  public TextScreen messages;
}
