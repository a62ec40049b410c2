/*
 * Models one seat's hand of tiles, each valued suit*100+rank with ranks 3 to 15, and covers
 * grouping, computer play choice, drawing and round-end scoring. buildCandidates lists every
 * single, pair, five-rank run, same-suit run, triplet-plus-pair and four-of-a-rank-plus-one as
 * arrays of slot indices into tiles, filed by kind in meldLists. buildMelds first lets categorize
 * pick the split with the best average score and, for strategy 1, keeps only that split. decide
 * reads those lists, the opponents' tile counts and the group to beat. playMeld empties the played
 * slots, then either drops the group or rebuilds the lists through analyze, since compacting tiles
 * invalidates every slot array.
 */
package unnamed;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class CardHand
{
    /**
     * Tile count per kind, indexed by kind: 1 single, 2 pair, 3 run, 4 triplet-plus-pair, 5
     * four-of-a-rank plus one, 6 same-suit run, 7 thirteen tiles; kind 0 is a pass and has no
     * tiles.
     */
    public static final int[] meldSizes = new int[] {0, 1, 2, 5, 5, 5, 5, 13};
    /**
     * Pixel offsets, from a tile's position, of the second and third sprite frames that drawTile
     * layers on each tile.
     */
    public static int[] markOffset = new int[] {0, 12};
    public static int[] rankOffset = new int[] {0, 0};

    /**
     * Tile-row origins for seats 0 to 3, copied into origin by the constructor; drawAt and
     * drawMarked start drawing there.
     */
    private static final int[][] seatPositions = new int[][] {{78, 210}, {85, 47}, {42, 41}, {0, 47}};
    /**
     * tileSpacing[0] is the horizontal step between neighbouring tiles in every row drawn here,
     * including the centering sum in drawLastPlay.
     */
    public static final int[] tileSpacing = new int[] {12, 0};

    /**
     * Maps a characterId to a row of layoutTable, whose first three columns become strategy, mode
     * and rule.
     */
    public static int[] characterLevels = new int[] {2, 0, 2, 1, 1, 2, 0, 1, 3};
    public static int[][] layoutTable = new int[][] {{2, 3, 4, 1}, {1, 2, 3, 2}, {1, 1, 1, 2}, {1, 1, 2, 2}};
    /**
     * Columns are rank minus 3, so rank 3 is column 0 and rank 15 column 12. Row 0 scores a single
     * tile (rank 10 gives 80), row 1 a run by its top tile, row 2 a triplet-plus-pair by its
     * triplet, row 3 a four-of-a-rank group and row 4 a same-suit run. Runs built here end at rank
     * 5 or at 7 through 15, so only those row 1 columns are read.
     */
    public static int[][] scoreTable = new int[][] {{10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120, 130},
                                                    {0, 0, 45, 0, 75, 90, 105, 120, 135, 150, 165, 180, 195},
                                                    {15, 30, 45, 60, 75, 90, 105, 120, 135, 150, 165, 180, 195},
                                                    {500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500, 500},
                                                    {5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000, 5000}};
    public int seat;
    /**
     * Tile values kept sorted by compareTiles after a deal; 0 marks a slot emptied by playMeld.
     * Every group in meldLists is a set of slot numbers into this array, so moving tiles, as
     * compact does, makes older groups point at the wrong tiles.
     */
    public int[] tiles = new int[13];
    /**
     * Scratch shared by compact, which gathers non-zero tiles here, and drawMarked, which uses it
     * as per-slot raise flags; neither relies on its contents across calls.
     */
    private int[] tmpTiles = new int[13];
    public int tileCount = 0;
    /**
     * Number of groups in meldLists kinds 1 to 7 after buildMelds; a strategy-1 playMeld lowers it
     * by one per play.
     */
    public int candidateCount = 0;
    /**
     * Values, not slots, of the most recently played group (up to five), read by drawLastPlay.
     */
    private int[] lastPlayed = new int[] {0, 0, 0, 0, 0};
    /**
     * strategy 1 keeps the buildMelds split and enables the shouldPreferMeld, canClaimFive and
     * canClaimSix checks; mode picks how decide answers a group to beat and rule how it leads. All
     * three come from layoutTable or useFixedStrategy.
     */
    private int strategy;
    private int mode;
    private int rule;
    /**
     * -1 before acting this round, 0 after passing, otherwise the kind last chosen or played;
     * decide keeps passing while it is 0.
     */
    public int lastMeldType = -1;
    private int screenWidth;
    private int screenHeight;
    /**
     * rowHeight and panelSize feed the label positions set in the constructor; panelSize is also
     * the tile width in drawLastPlay's centering.
     */
    public int rowHeight;
    public int panelSize;
    /**
     * origin is the top-left of this seat's tile row; labelPos and iconOffset are per-seat values
     * filled in by the constructor.
     */
    public int[] origin = new int[] {0, 0};
    public int[] labelPos = new int[] {0, 0};
    private int[] fixedPos = new int[] {0, 0};
    public int[] iconOffset = new int[] {0, 0};
    /**
     * One list per rank (index rank-3) of one-element slot arrays, refilled by buildCandidates to
     * find runs.
     */
    private Vector[] tileBuckets;
    /**
     * Groups indexed by kind as in meldSizes; each entry is an int[] of slot numbers into tiles,
     * with the tile that decides its strength in the last position.
     */
    private Vector[] meldLists;
    private Vector[] auxLists;
    /**
     * Scratch for buildCandidates: four-tile sets and triplets found during the pair scan,
     * consumed by buildFourOfAKinds and buildFullHouses.
     */
    private Vector quadCandidates;
    private Vector tripletCandidates;
    private Vector[] groupLists;
    /**
     * candidateList holds first-group choices and tmpCandidates second-group choices while
     * categorize tries splits.
     */
    private Vector candidateList;
    private Vector tmpCandidates;
    /**
     * Per-kind scratch lists used by categorize and buildMelds; only the first 8 of the 13 slots
     * are allocated.
     */
    private Vector[] categoryLists;
    /**
     * workTiles and workTiles2 hold the hand after removing one and two groups in categorize, each
     * packed by compact.
     */
    private int[] workTiles;
    private int[] workTiles2;
    /**
     * Record of the best split in categorize: its average score, its two kinds, first group as
     * slots of tiles, second group as tile values, and the leftover tiles.
     */
    private int bestScore;
    private int[] bestMeld;
    private int[] bestMeldValues;
    private int[] bestTiles;
    private int[] savedTiles;
    /**
     * savedTiles2 keeps workTiles before the second removal, so recordBest can turn second-group
     * slots into tile values.
     */
    private int[] savedTiles2;
    private int bestKindA;
    private int bestKindB;
    public int selectedIndex;
    public int pendingIndex;
    /**
     * Counts responding turns in decide taken while pressureLevel was 1.
     */
    public int forcedCount;
    /**
     * Set by buildMelds when the singles and pairs hold any rank-15 tile.
     */
    public boolean hasTwos;
    /**
     * Set by buildMelds when kind 5 or kind 6 groups exist.
     */
    public boolean hasBomb;
    /**
     * Set by addTiles when tile 103 is dealt, the tile strict searches require.
     */
    public boolean dealtLeadCard;
    /**
     * scoreDelta is this round's change, zero or negative, set by computeScore; totalScore sums it
     * over rounds and reset keeps it.
     */
    public int scoreDelta;
    public int totalScore;
    public int roundsWon;
    public int timesTargeted;
    public int targetSeat;
    /**
     * Pixels a marked tile is raised in drawMarked; 12 at the size set in the constructor.
     */
    public int offsetY;
    /**
     * 0 for a computer hand, 1 for a human one; only 0 can take strategy, mode and rule from the
     * character tables.
     */
    private int variant;

    /**
     * Sets per-seat layout and AI parameters and allocates all lists; the hand holds no tiles
     * until addTiles.
     */
    public CardHand(int variant_, int seatIdx, int characterId)
    {
        tileBuckets = new Vector[13];
        meldLists = new Vector[8];
        auxLists = new Vector[8];
        quadCandidates = new Vector();
        tripletCandidates = new Vector();
        groupLists = new Vector[8];
        candidateList = new Vector();
        tmpCandidates = new Vector();
        categoryLists = new Vector[13];
        workTiles = new int[13];
        workTiles2 = new int[13];
        bestScore = 0;
        bestMeld = new int[5];
        bestMeldValues = new int[5];
        bestTiles = new int[13];
        savedTiles = new int[13];
        savedTiles2 = new int[13];
        bestKindA = 0;
        bestKindB = 0;
        selectedIndex = -1;
        pendingIndex = -1;
        forcedCount = 0;
        hasTwos = false;
        hasBomb = false;
        dealtLeadCard = false;
        targetSeat = -1;
        offsetY = 0;
        variant = variant_;
        seat = seatIdx;
        // Exchange mode needs variant 0 and BattleData.isAiDisabled() false.
        boolean exchangeMode = variant == 0 && !BattleData.isAiDisabled();
        // characterId selects a row of layoutTable through characterLevels. For example, characterId 0
        // picks row 2, giving strategy 1, mode 1 and rule 1. Outside exchange mode all three are
        // 0.
        strategy = exchangeMode ? layoutTable[characterLevels[characterId]][0] : 0;
        mode = exchangeMode ? layoutTable[characterLevels[characterId]][1] : 0;
        rule = exchangeMode ? layoutTable[characterLevels[characterId]][2] : 0;
        // With a 264 by 264 size the smaller-screen branches below are not entered, leaving gap
        // 15, labelOff 7, mark 60/10 = 6 and offsetY 12.
        screenWidth = 264;
        screenHeight = 264;
        rowHeight = 60;
        panelSize = 48;
        int gap = 15;
        int labelOff = 7;
        int mark = rowHeight / 10;
        offsetY = 12;
        if(screenWidth < 240)
        {
            if(screenWidth >= 160)
            {
                gap = 23;
                labelOff = 10;
            } else
            {
                gap = 11;
                labelOff = 2;
                mark = rowHeight / 4 + 1;
                offsetY = rowHeight / 4;
                if(screenHeight <= 116)
                {
                    gap = 0;
                    labelOff = 0;
                    mark += 3;
                    offsetY--;
                }
            }
        }
        // midY = (264 + 15 - 7) / 2 = 136, the vertical reference for every seat's label.
        int midY = (screenHeight + gap - labelOff) / 2;
        switch(seatIdx)
        {
        // Seat 0 label lands at (264/2, 136-6) = (132, 130).
        case 0:
            origin[0] = seatPositions[0][0];
            origin[1] = seatPositions[0][1];
            labelPos[0] = screenWidth / 2;
            labelPos[1] = midY - mark;
            break;

        case 1:
        case 2:
        case 3:
            switch(seatIdx)
            {
            case 0:
                iconOffset[0] = -4;
                iconOffset[1] = 12;
                break;

            // Seat 1 label lands at (132-12, 136-30-4) = (120, 102).
            case 1:
                iconOffset[0] = 12;
                iconOffset[1] = 6;
                labelPos[0] = screenWidth / 2 - tileSpacing[0];
                labelPos[1] = midY - rowHeight / 2 - rowHeight / 15;
                break;

            // Seat 2 label lands at (132-48/10, 136-60+6) = (128, 82).
            case 2:
                iconOffset[0] = 4;
                iconOffset[1] = -12;
                labelPos[0] = screenWidth / 2 - panelSize / 10;
                labelPos[1] = midY - rowHeight + mark;
                break;

            // Seat 3: iconOffset x = -(12*4+48)/3 = -32 and the label lands at (144, 136-30+4) =
            // (144, 110).
            case 3:
                iconOffset[0] = -(tileSpacing[0] * 4 + panelSize) / 3;
                labelPos[0] = screenWidth / 2 + tileSpacing[0];
                labelPos[1] = midY - rowHeight / 2 + rowHeight / 15;
                break;
            }

            origin[0] = seatPositions[seatIdx][0];
            origin[1] = seatPositions[seatIdx][1];
            break;
        }
        fixedPos[0] = 0;
        fixedPos[1] = 0;
        // Kinds 0 to 7 cover every list buildCandidates clears or fills, so categoryLists needs
        // only its first 8 slots.
        for(int i = 0; i < 8; i++)
        {
            meldLists[i] = new Vector();
            categoryLists[i] = new Vector();
            groupLists[i] = new Vector();
            auxLists[i] = new Vector();
        }

        for(int i = 0; i < 13; i++)
            tileBuckets[i] = new Vector();

    }

    public final boolean isComputer()
    {
        return variant == 0;
    }

    public final boolean isHuman()
    {
        return variant == 1;
    }

    /**
     * Bounds on tileCount rather than the 13 slots; inside that range a strategy-1 hand may return
     * 0 for a slot emptied by playMeld.
     */
    public final int tileAt(int idx)
    {
        if(idx >= 0 && idx < tileCount)
            return tiles[idx];
        else
            return -1;
    }

    /**
     * Prepares for a new deal; totalScore and roundsWon carry over.
     */
    public final void reset()
    {
        tileCount = 0;
        scoreDelta = 0;
        timesTargeted = 0;
        targetSeat = -1;
        clearSelection();
    }

    public final void clearSelection()
    {
        // Zeroing lastPlayed means drawLastPlay shows nothing until the next meld is played.
        for(int i = 0; i < lastPlayed.length; i++)
            lastPlayed[i] = 0;

        // -1 rather than 0, so decide does not treat this hand as having passed.
        lastMeldType = -1;
        selectedIndex = -1;
        pendingIndex = -1;
    }

    // compares by rank (value % 100) first, then by suit (value / 100)
    private static int compareTiles(int a, int b)
    {
        int suitB = b / 100;
        int rankB = b % 100;
        int suitA = a / 100;
        int rankA = a % 100;
        // For example 403 against 105 gives -1 because rank 3 is below 5, and 403 against 103
        // gives 1 on suit.
        if(rankA > rankB)
            return 1;
        if(rankA == rankB)
            if(suitA > suitB)
                return 1;
            else
                return suitA != suitB ? -1 : 0;
        else
            return -1;
    }

    /**
     * Writes always start at slot 0, so the hand must be emptied by reset before a deal for
     * tileCount to match the slots filled.
     */
    public final void addTiles(int[] src, int srcIdx, int cnt)
    {
        for(int i = 0; i < cnt; i++)
        {
            tiles[i] = src[i + srcIdx];
            if(tiles[i] == 103)
                dealtLeadCard = true;
        }

        sortTiles(tiles, 0, cnt);
        tileCount += cnt;
    }

    /**
     * Selection sort over [start, end) in compareTiles order; any exception stops it and leaves
     * the array partly sorted.
     */
    private void sortTiles(int[] arr, int start, int end)
    {
        try
        {
            for(int i = start; i < end; i++)
            {
                int minIdx = i;
                for(int j = i + 1; j < end; j++)
                    if(compareTiles(arr[j], arr[minIdx]) == -1)
                        minIdx = j;

                swap(arr, i, minIdx);
            }

        }
        catch(Exception _ex) { }
    }

    private static void swap(int[] arr, int a, int b)
    {
        int tmp = arr[b];
        arr[b] = arr[a];
        arr[a] = tmp;
    }

    /**
     * Packs non-zero values to the front in their order and zeroes the rest; e.g. {0, 305, 0, 410,
     * ...} becomes {305, 410, 0, ...}. Always scans 13 slots.
     */
    private void compact(int[] arr)
    {
        int j = 0;
        for(int i = 0; i < 13; i++)
            if(arr[i] != 0)
            {
                tmpTiles[j++] = arr[i];
                arr[i] = 0;
            }

        for(int k = 0; k < j; k++)
            arr[k] = tmpTiles[k];

    }

    /**
     * Compacting first makes the rebuilt groups refer to dense slots; seat 0 gets every
     * combination, other seats the buildMelds split.
     */
    private void analyze()
    {
        compact(tiles);
        if(seat == 0)
            buildCandidates(tiles, tileCount, meldLists, false);
        else
            buildMelds();
    }

    /**
     * Scans only slots below tileCount and returns the first match or -1; buildMelds uses it to
     * turn tile values back into slots of tiles.
     */
    private int indexOfTile(int tileValue)
    {
        for(int i = 0; i < tileCount; i++)
            if(tiles[i] == tileValue)
                return i;

        return -1;
    }

    /**
     * categorize picks up to two five-tile groups, the rest becomes one pair per rank plus
     * singles, and separateMelds may break up rank-15 groups. tiles must already be compacted,
     * because categorize copies slot numbers straight from it.
     */
    public final void buildMelds()
    {
        for(int i = 0; i < 8; i++)
            meldLists[i].removeAllElements();

        categorize();
        int remaining = tileCount;
        // bestMeld was found in an unpacked copy of tiles, so its slot numbers are used unchanged.
        if(bestKindA > 0)
        {
            int[] quad = new int[5];
            copyTiles(bestMeld, 0, quad, 0, 5);
            meldLists[bestKindA].addElement(quad);
            remaining -= 5;
        }
        // The second group was found in a packed copy, so its saved values are looked up again to
        // get slots of tiles.
        if(bestKindB > 0)
        {
            int[] quad = new int[5];
            for(int k = 0; k < 5; k++)
                quad[k] = indexOfTile(bestMeldValues[k]);

            meldLists[bestKindB].addElement(quad);
            remaining -= 5;
        }
        // Leftovers are grouped with flag true, which gives at most one pair per rank; a rank held
        // three or four times yields one pair and its remaining tiles as singles.
        buildCandidates(bestTiles, remaining, categoryLists, true);
        Enumeration pairList = categoryLists[2].elements();
        do
        {
            if(!pairList.hasMoreElements())
                break;
            int[] pair;
            try
            {
                pair = (int[])pairList.nextElement();
            }
            catch(NoSuchElementException _ex)
            {
                break;
            }
            int[] pairIdx = new int[2];
            pairIdx[0] = indexOfTile(bestTiles[pair[0]]);
            pairIdx[1] = indexOfTile(bestTiles[pair[1]]);
            meldLists[2].addElement(pairIdx);
            // Zeroing the paired values in bestTiles makes the singles pass below skip them.
            clearTiles(bestTiles, pair, 2);
        } while(true);
        Enumeration singleList = categoryLists[1].elements();
        do
        {
            if(!singleList.hasMoreElements())
                break;
            int[] singleRef;
            try
            {
                singleRef = (int[])singleList.nextElement();
            }
            catch(NoSuchElementException _ex)
            {
                break;
            }
            if(bestTiles[singleRef[0]] > 0)
            {
                int[] singleIdx = new int[1];
                singleIdx[0] = indexOfTile(bestTiles[singleRef[0]]);
                meldLists[1].addElement(singleIdx);
            }
        } while(true);
        separateMelds(meldLists);
        candidateCount = 0;
        // Counts groups of kinds 1 to 7 as they stand after separateMelds.
        for(int i = 1; i < 8; i++)
            candidateCount += meldLists[i].size();

        hasTwos = countTwos() > 0;
        hasBomb = meldLists[5].size() > 0 || meldLists[6].size() > 0;
        // Only strategy-1 hands keep the split; others get every combination, while
        // candidateCount, hasTwos and hasBomb above still describe the split.
        if(strategy != 1)
            buildCandidates(tiles, tileCount, meldLists, false);
    }

    /**
     * Breaks up at most one rank-15 triplet-plus-pair and at most one rank-15 four-of-a-rank group
     * into pairs and singles when enough other groups exist. total is the group count of kinds 1
     * to 6 minus one, taken once before any change; e.g. six groups give 5, which selects the
     * middle split.
     */
    private void separateMelds(Vector[] lists)
    {
        int nFullHouses = meldLists[4].size();
        int nFourKinds = meldLists[5].size();
        int total = meldLists[1].size() + meldLists[2].size() + meldLists[3].size() + nFullHouses + nFourKinds + meldLists[6].size() - 1;
        int i = 0;
        do
        {
            if(i >= nFullHouses)
                break;
            int[] m;
            try
            {
                m = (int[])lists[4].elementAt(i);
            }
            catch(Exception _ex)
            {
                break;
            }
            // m holds the pair slots first, then the triplet, so m[4] is a triplet tile.
            if(tiles[m[4]] % 100 != 15)
                i++;
            else
            if(total >= 7)
            {
                lists[4].removeElementAt(i);
                for(int j = 0; j < 3; j++)
                {
                    int[] s = new int[1];
                    s[0] = m[2 + j];
                    lists[1].addElement(s);
                }

                int[] p = new int[2];
                p[0] = m[0];
                p[1] = m[1];
                lists[2].addElement(p);
                break;
            } else
            if(total >= 4)
            {
                lists[4].removeElementAt(i);
                int[] s = new int[1];
                s[0] = m[4];
                lists[1].addElement(s);
                for(int j = 0; j < 2; j++)
                {
                    int[] p = new int[2];
                    p[0] = m[j * 2];
                    p[1] = m[j * 2 + 1];
                    lists[2].addElement(p);
                }

                break;
            } else
            {
                break;
            }
        } while(true);
        int i2 = 0;
        do
        {
            if(i2 >= nFourKinds)
                break;
            int[] m;
            try
            {
                m = (int[])lists[5].elementAt(i2);
            }
            catch(Exception _ex)
            {
                break;
            }
            // m holds the extra tile first and then the four matching slots, so m[4] is one of the
            // four.
            if(tiles[m[4]] % 100 != 15)
                i2++;
            else
            if(total >= 7)
            {
                lists[5].removeElementAt(i2);
                for(int j = 0; j < 5; j++)
                {
                    int[] s = new int[1];
                    s[0] = m[j];
                    lists[1].addElement(s);
                }

                return;
            } else
            if(total >= 4)
            {
                lists[5].removeElementAt(i2);
                int[] s = new int[1];
                s[0] = m[0];
                lists[1].addElement(s);
                for(int j = 0; j < 2; j++)
                {
                    int[] p = new int[2];
                    p[0] = m[j * 2 + 1];
                    p[1] = m[j * 2 + 2];
                    lists[2].addElement(p);
                }

                return;
            } else
            {
                return;
            }
        } while(true);
    }

    /**
     * Searches for the split into up to two five-tile groups plus leftover singles with the
     * highest recordBest average. First-group choices are limited to the strongest kind present:
     * same-suit runs, else four-of-a-rank groups, else runs and triplet-plus-pair groups; the
     * second group may be any five-tile kind found in what is left.
     */
    private void categorize()
    {
        bestScore = 0;
        buildCandidates(tiles, tileCount, categoryLists, true);
        int nFlush = categoryLists[6].size();
        int nFourKinds = categoryLists[5].size();
        int nStraights = categoryLists[3].size();
        int nFullHouses = categoryLists[4].size();
        int nCandidates;
        if(nFlush > 0)
            nCandidates = nFlush;
        else
        if(nFourKinds > 0)
            nCandidates = nFourKinds;
        else
            nCandidates = nStraights + nFullHouses;
        // With no five-tile group the whole hand is scored as singles; e.g. 13 tiles summing 910
        // give average 70.
        if(nCandidates == 0)
        {
            int total = scoreGroup(tiles, null, tileCount, 1, true);
            recordBest(null, 0, 0, 0, null, 0, 0, 0, tiles, tileCount, total);
            return;
        }
        candidateList.removeAllElements();
        if(nFlush > 0)
        {
            for(int i = 0; i < nFlush; i++)
                try
                {
                    candidateList.addElement(categoryLists[6].elementAt(i));
                }
                catch(Exception _ex)
                {
                    break;
                }

        } else
        if(nFourKinds > 0)
        {
            for(int i = 0; i < nFourKinds; i++)
                try
                {
                    candidateList.addElement(categoryLists[5].elementAt(i));
                }
                catch(Exception _ex)
                {
                    break;
                }

        } else
        {
            for(int i = 0; i < nStraights; i++)
                try
                {
                    candidateList.addElement(categoryLists[3].elementAt(i));
                }
                catch(Exception _ex)
                {
                    break;
                }

            for(int i = 0; i < nFullHouses; i++)
                try
                {
                    candidateList.addElement(categoryLists[4].elementAt(i));
                }
                catch(Exception _ex)
                {
                    break;
                }

        }
        for(int firstIdx = 0; firstIdx < nCandidates; firstIdx++)
        {
            copyTiles(tiles, 0, savedTiles, 0, tileCount);
            int cnt = copyTiles(tiles, 0, workTiles, 0, tileCount);
            int pts1;
            int[] cand1;
            int r1;
            try
            {
                cand1 = (int[])candidateList.elementAt(firstIdx);
                // candidateList was filled in the order kindAt assumes, so the position alone
                // yields the kind.
                r1 = kindAt(firstIdx, nFlush, nFourKinds, nStraights, nCandidates);
                pts1 = scoreGroup(workTiles, cand1, 5, r1, true);
            }
            catch(Exception _ex)
            {
                break;
            }
            // Removing the group leaves zeros; compact packs the rest so buildCandidates sees a
            // dense, still sorted array of cnt tiles.
            clearTiles(workTiles, cand1, 5);
            compact(workTiles);
            cnt -= 5;
            // This overwrites categoryLists, while candidateList keeps references to the
            // first-level groups.
            buildCandidates(workTiles, cnt, categoryLists, true);
            int rf = categoryLists[6].size();
            int rs = categoryLists[5].size();
            int rfa = categoryLists[3].size();
            int rfb = categoryLists[4].size();
            int totalRemaining = rf + rs + rfa + rfb;
            if(totalRemaining == 0)
            {
                int remaining = scoreGroup(workTiles, null, cnt, 1, true);
                // cnt and cnt2 are the tiles left after removing one or two five-tile groups, 8
                // and 3 in a 13-tile hand.
                recordBest(cand1, 5, pts1, r1, null, 0, 0, 0, workTiles, cnt, remaining);
                continue;
            }
            // All four five-tile kinds are eligible as second group, collected in the order kindAt
            // expects.
            tmpCandidates.removeAllElements();
            for(int i = 0; i < rf; i++)
                try
                {
                    tmpCandidates.addElement(categoryLists[6].elementAt(i));
                }
                catch(Exception _ex)
                {
                    break;
                }

            for(int i = 0; i < rs; i++)
                try
                {
                    tmpCandidates.addElement(categoryLists[5].elementAt(i));
                }
                catch(Exception _ex)
                {
                    break;
                }

            for(int i = 0; i < rfa; i++)
                try
                {
                    tmpCandidates.addElement(categoryLists[3].elementAt(i));
                }
                catch(Exception _ex)
                {
                    break;
                }

            for(int i = 0; i < rfb; i++)
                try
                {
                    tmpCandidates.addElement(categoryLists[4].elementAt(i));
                }
                catch(Exception _ex)
                {
                    break;
                }

            for(int secondIdx = 0; secondIdx < totalRemaining; secondIdx++)
            {
                // Copies the packed hand before the second removal so recordBest can read the
                // second group's values.
                copyTiles(workTiles, 0, savedTiles2, 0, tileCount);
                int cnt2 = copyTiles(workTiles, 0, workTiles2, 0, cnt);
                int pts2;
                int[] cand2;
                int r2;
                try
                {
                    cand2 = (int[])tmpCandidates.elementAt(secondIdx);
                    r2 = kindAt(secondIdx, rf, rs, rfa, totalRemaining);
                    pts2 = scoreGroup(workTiles2, cand2, 5, r2, true);
                }
                catch(Exception _ex)
                {
                    break;
                }
                clearTiles(workTiles2, cand2, 5);
                compact(workTiles2);
                cnt2 -= 5;
                // Whatever remains after both removals is scored as plain singles.
                int remaining = scoreGroup(workTiles2, null, cnt2, 1, true);
                recordBest(cand1, 5, pts1, r1, cand2, 5, pts2, r2, workTiles2, cnt2, remaining);
            }

        }
    }

    // keeps the split whose average score per group is the highest so far
    private void recordBest(int[] meld1, int meld1Size, int pts1, int kind1, int[] meld2, int meld2Size, int pts2, int kind2, int[] remaining, int remainingCount, int remainingScore)
    {
        int count = remainingCount;
        if(meld1Size > 0)
            count++;
        if(meld2Size > 0)
            count++;
        // For example a run topped by rank 7 (75) plus eight singles worth 400 gives (75 + 400) /
        // 9 = 52.
        int avg = (pts1 + pts2 + remainingScore) / count;
        // Only a strictly higher average replaces the record, so among equal averages the first
        // split tried stays.
        if(avg > bestScore)
        {
            bestKindA = kind1;
            bestKindB = kind2;
            // The second group's slots belong to a packed copy that later iterations overwrite, so
            // its values are stored instead.
            for(int i = 0; i < meld2Size; i++)
                bestMeldValues[i] = savedTiles2[meld2[i]];

            copyTiles(meld1, 0, bestMeld, 0, meld1Size);
            copyTiles(remaining, 0, bestTiles, 0, remainingCount);
            bestScore = avg;
        }
    }

    private static void clearTiles(int[] arr, int[] indices, int count)
    {
        for(int i = 0; i < count; i++)
            arr[indices[i]] = 0;
    }

    /**
     * Returns count so callers can seed a tile count from the copy.
     */
    private static int copyTiles(int[] src, int srcIdx, int[] dst, int dstIdx, int count)
    {
        for(int i = 0; i < count; i++)
            dst[i + dstIdx] = src[i + srcIdx];

        return count;
    }

    /**
     * Scores a group from scoreTable column rank-3. Kinds 3 to 6 read one entry for the last
     * indexed tile: a run topped by rank 9 gives 105. Below kind 3, point true sums row 0 over all
     * tiles (a rank-9 pair gives 140), point false takes only the last tile (70), and null indices
     * sums the first count tiles of arr. Every tile read must be real; a 0 slot would index column
     * -3.
     */
    private static int scoreGroup(int[] arr, int[] indices, int count, int raw, boolean point)
    {
        int idx = 0;
        int result = 0;
        if(raw >= 3)
        {
            switch(raw)
            {
            case 3:
                idx = 1;
                break;

            case 4:
                idx = 2;
                break;

            case 5:
                idx = 3;
                break;

            case 6:
                idx = 4;
                break;
            }
            result = scoreTable[idx][arr[indices[count - 1]] % 100 - 3];
        } else
        if(indices != null)
        {
            if(point)
            {
                for(int i = 0; i < count; i++)
                    result += scoreTable[0][arr[indices[i]] % 100 - 3];

            } else
            {
                result += scoreTable[0][arr[indices[count - 1]] % 100 - 3];
            }
        } else
        {
            for(int i = 0; i < count; i++)
                result += scoreTable[0][arr[i] % 100 - 3];

        }
        return result;
    }

    /**
     * Maps a position in a list laid out as same-suit runs, four-of-a-rank groups, runs, then
     * triplet-plus-pair groups back to its kind. With counts 0, 1, 2 and nAll 5, position 2 is a
     * run (3) and position 4 a triplet-plus-pair (4); positions from nAll on give 1.
     */
    private static int kindAt(int idx, int nFlush, int nFourKinds, int nStraights, int nAll)
    {
        int tileType;
        if(idx < nFlush)
            tileType = 6;
        else
        if(idx < nFlush + nFourKinds)
            tileType = 5;
        else
        if(idx < nFlush + nFourKinds + nStraights)
            tileType = 3;
        else
        if(idx < nAll)
            tileType = 4;
        else
            tileType = 1;
        return tileType;
    }

    /**
     * Fills lists 1 to 6 with slot arrays over arr[0..count), which must be sorted by rank so
     * equal ranks sit together. flag false lists every combination; flag true keeps one pair and
     * one triplet per rank, one non-flush run per window, and four-of-a-rank groups whose extra
     * tile is the first of its rank and not 103.
     */
    private void buildCandidates(int[] arr, int count, Vector[] lists, boolean flag)
    {
        int lastRank = 0;
        int lastRank3 = 0;
        for(int i = 0; i < 8; i++)
            lists[i].removeAllElements();

        quadCandidates.removeAllElements();
        tripletCandidates.removeAllElements();
        // With one rank in slots 0 to 3, i = 0 yields pairs (0,1), (0,2), (0,3), triplets (0,1,2),
        // (0,2,3) and the four (0,1,2,3); later i add pairs (1,2), (1,3), (2,3) and triplet
        // (1,2,3). With flag true only pair (0,1) and triplet (0,1,2) are kept.
        for(int i = 0; i < count - 1; i++)
        {
            int rank = arr[i] % 100;
            int j = i + 1;
            do
            {
                if(j >= count)
                    break;
                if(rank != arr[j] % 100)
                    break;
                int[] pair = new int[2];
                pair[0] = i;
                pair[1] = j;
                if(flag)
                {
                    if(rank != lastRank)
                    {
                        lists[2].addElement(pair);
                        lastRank = rank;
                    }
                } else
                {
                    lists[2].addElement(pair);
                }
                if(j + 1 < count && rank == arr[j + 1] % 100)
                {
                    int[] triplet = new int[3];
                    triplet[0] = i;
                    triplet[1] = j;
                    triplet[2] = j + 1;
                    if(flag)
                    {
                        if(rank != lastRank3)
                        {
                            tripletCandidates.addElement(triplet);
                            lastRank3 = rank;
                        }
                    } else
                    {
                        tripletCandidates.addElement(triplet);
                    }
                    // A four is recorded only when count is at least 5, so an extra tile can join
                    // it; flag does not filter fours.
                    if(j + 2 < count && rank == arr[j + 2] % 100 && count >= 5)
                    {
                        int[] quad = new int[4];
                        quad[0] = i;
                        quad[1] = j;
                        quad[2] = j + 1;
                        quad[3] = j + 2;
                        quadCandidates.addElement(quad);
                    }
                }
                j++;
            } while(true);
        }

        // Full houses are built while lists[2] holds only pairs, before singles and runs are
        // added.
        buildFullHouses(arr, lists);
        for(int i = 0; i < 13; i++)
            tileBuckets[i].removeAllElements();

        // Bucketing in slot order keeps each bucket's slots ascending, so within a rank the suits
        // rise.
        for(int i = 0; i < count; i++)
        {
            int rank = arr[i] % 100;
            int[] entry = new int[1];
            entry[0] = i;
            tileBuckets[rank - 3].addElement(entry);
        }

        int[] ranks = new int[5];
        int[] indices = new int[5];
        int[] positions = new int[5];
        int[][] window = new int[5][1];
        // Ten windows of bucket numbers: round 0 is ranks 14, 15, 3, 4, 5; round 9 is 3, 4, 5, 6,
        // 15; rounds 1 to 8 cover ranks round+2 to round+6, e.g. round 1 is 3 to 7 and round 8 is
        // 10 to 14.
        for(int round = 0; round < 10; round++)
        {
            if(round == 0)
            {
                ranks[0] = 11;
                ranks[1] = 12;
                ranks[2] = 0;
                ranks[3] = 1;
                ranks[4] = 2;
            } else
            if(round == 9)
            {
                ranks[0] = 0;
                ranks[1] = 1;
                ranks[2] = 2;
                ranks[3] = 3;
                ranks[4] = 12;
            } else
            {
                ranks[0] = round - 1;
                ranks[1] = round;
                ranks[2] = round + 1;
                ranks[3] = round + 2;
                ranks[4] = round + 3;
            }
            // A window with an empty rank bucket cannot form a run and is skipped.
            int k = 0;
            while(k < 5) 
            {
                indices[k] = tileBuckets[ranks[k]].size();
                if(indices[k] <= 0)
                    break;
                k++;
            }
            if(k < 5)
                continue;
            // Every choice of one slot per rank is tried; a window holding two tiles of each rank
            // gives 2^5 = 32 choices.
            for(positions[0] = 0; positions[0] < indices[0]; positions[0]++)
            {
                window[0][0] = ((int[])tileBuckets[ranks[0]].elementAt(positions[0]))[0];
                int suitA = arr[window[0][0]] / 100;
                for(positions[1] = 0; positions[1] < indices[1]; positions[1]++)
                {
                    window[1][0] = ((int[])tileBuckets[ranks[1]].elementAt(positions[1]))[0];
                    for(positions[2] = 0; positions[2] < indices[2]; positions[2]++)
                    {
                        window[2][0] = ((int[])tileBuckets[ranks[2]].elementAt(positions[2]))[0];
                        for(positions[3] = 0; positions[3] < indices[3]; positions[3]++)
                        {
                            window[3][0] = ((int[])tileBuckets[ranks[3]].elementAt(positions[3]))[0];
                            for(positions[4] = 0; positions[4] < indices[4]; positions[4]++)
                            {
                                window[4][0] = ((int[])tileBuckets[ranks[4]].elementAt(positions[4]))[0];
                                int[] cand = new int[5];
                                boolean flush = true;
                                for(int m = 0; m < 5; m++)
                                {
                                    cand[m] = window[m][0];
                                    if(flush && m > 0 && suitA != arr[cand[m]] / 100)
                                        flush = false;
                                }

                                // A same-suit choice goes to lists[6]. Otherwise flag true keeps
                                // only the choice of the first tile of the lower four ranks with
                                // the last, highest-suit tile of the top rank.
                                if(flush)
                                    lists[6].addElement(cand);
                                else
                                if(!flag || positions[0] == 0 && positions[1] == 0 && positions[2] == 0 && positions[3] == 0 && positions[4] == indices[4] - 1)
                                    lists[3].addElement(cand);
                            }

                        }

                    }

                }

            }

        }

        // Every slot is also a single.
        for(int i = 0; i < count; i++)
        {
            int[] single = new int[1];
            single[0] = i;
            lists[1].addElement(single);
        }

        buildFourOfAKinds(arr, count, lists, flag);
    }

    /**
     * Joins every triplet with every listed pair of a different rank; the entry lists the pair
     * slots first, then the triplet, so slot 4 carries the triplet's rank.
     */
    private void buildFullHouses(int[] arr, Vector[] lists)
    {
        int nTriplets = tripletCandidates.size();
        int nPairs = lists[2].size();
        for(int i = 0; i < nTriplets; i++)
        {
            int[] triplet;
            try
            {
                triplet = (int[])tripletCandidates.elementAt(i);
            }
            catch(Exception _ex)
            {
                break;
            }
            int j = 0;
            do
            {
                if(j >= nPairs)
                    break;
                int[] pair;
                try
                {
                    pair = (int[])lists[2].elementAt(j);
                }
                catch(Exception _ex)
                {
                    break;
                }
                if(arr[triplet[0]] % 100 != arr[pair[0]] % 100)
                {
                    int[] mixed = new int[5];
                    mixed[0] = pair[0];
                    mixed[1] = pair[1];
                    mixed[2] = triplet[0];
                    mixed[3] = triplet[1];
                    mixed[4] = triplet[2];
                    lists[4].addElement(mixed);
                }
                j++;
            } while(true);
        }

    }

    /**
     * Turns each four into five-tile groups by adding one extra slot, stored first so the four's
     * tile ends the group.
     */
    private void buildFourOfAKinds(int[] arr, int count, Vector[] lists, boolean flag)
    {
        int nQuads = quadCandidates.size();
        for(int i = 0; i < nQuads; i++)
        {
            int[] quad;
            try
            {
                quad = (int[])quadCandidates.elementAt(i);
            }
            catch(Exception _ex)
            {
                break;
            }
            for(int j = 0; j < count; j++)
            {
                // The four's slots are consecutive, so skipping quad[0]..quad[3] excludes exactly
                // its own tiles.
                if(j >= quad[0] && j <= quad[3])
                    continue;
                // With flag true the extra tile must not be 103 and must start its rank; e.g.
                // after 305, 308, 408, slot of 308 qualifies and 408 does not.
                if(!flag || arr[j] != 103 && (j <= 0 || arr[j] % 100 != arr[j - 1] % 100))
                {
                    int[] pentad = new int[5];
                    pentad[0] = j;
                    pentad[1] = quad[0];
                    pentad[2] = quad[1];
                    pentad[3] = quad[2];
                    pentad[4] = quad[3];
                    lists[5].addElement(pentad);
                }
            }

        }

    }

    public final void draw(Graphics g)
    {
        drawAt(g, -1, -1);
    }

    /**
     * Only seat 0 is drawn. cardIdx >= 0 draws that one slot placed offset spacings right of the
     * origin; otherwise the whole row from slot 0 is drawn.
     */
    public final void drawAt(Graphics g, int cardIdx, int offset)
    {
        int x = origin[0];
        int y = origin[1];
        if(seat == 0)
            if(cardIdx >= 0)
            {
                int dx = x + tileSpacing[0] * offset;
                drawTile(g, tiles[cardIdx], dx, y);
            } else
            {
                drawTiles(g, tiles, 0, tileCount, x, y, tileSpacing[0]);
            }
    }

    /**
     * Empty slots still advance x, so a played tile leaves a gap instead of closing up the row.
     */
    private void drawTiles(Graphics g, int[] arr, int offset, int count, int startX, int y, int spacing)
    {
        int x = startX;
        for(int i = 0; i < count; i++)
        {
            if(arr[offset + i] != 0)
                drawTile(g, arr[offset + i], x, y);
            x += spacing;
        }

    }

    /**
     * Layers three frames of sprite 19 at the tile position shifted by GameAssets.originX/Y: frame
     * 30, frame suit+25 at markOffset, then a rank frame at rankOffset. Ranks 3 to 13 use frames 2
     * to 12, ranks 14 and 15 frames 0 and 1, and suits 2 and 3 add 13; e.g. tile 215 uses frame
     * 14.
     */
    public static void drawTile(Graphics g, int tileValue, int x, int y)
    {
        int category = tileValue / 100 - 1;
        int rank = tileValue % 100 - 1;
        if(rank == 13)
            rank = 0;
        else
        if(rank == 14)
            rank = 1;
        GameAssets.sprites[19].drawSprite(g, 30, GameAssets.originX + x, GameAssets.originY + y);
        GameAssets.sprites[19].drawSprite(g, category + 26, GameAssets.originX + x + markOffset[0], GameAssets.originY + y + markOffset[1]);
        GameAssets.sprites[19].drawSprite(g, rank + (category != 0 && category != 3 ? 13 : 0), GameAssets.originX + x + rankOffset[0], GameAssets.originY + y + rankOffset[1]);
    }

    /**
     * Centers the kind's tile count at y 126: startX = (264 - (12*(n-1) + 48)) / 2, giving 84 for
     * five tiles and 108 for one. Kind 0 or below draws nothing.
     */
    public final void drawLastPlay(Graphics g, int kind)
    {
        if(kind <= 0)
            return;
        int n = meldSizes[kind];
        int startX = (screenWidth - (tileSpacing[0] * (n - 1) + panelSize)) / 2;
        drawTiles(g, lastPlayed, 0, n, startX, 126, tileSpacing[0]);
    }

    /**
     * Draws every slot below tileCount, raising those named in markIndices by offsetY; markType 0
     * or below falls back to draw, and a first index below 0 draws nothing.
     */
    public final void drawMarked(Graphics g, int markType, int[] markIndices)
    {
        int x = origin[0];
        int y = origin[1];
        if(markType <= 0)
        {
            draw(g);
            return;
        }
        if(markIndices[0] < 0)
            return;
        int groupSize = meldSizes[markType];
        for(int i = 0; i < tileCount; i++)
            tmpTiles[i] = 0;

        // tmpTiles is reused as per-slot flags: 1 marks a slot to raise.
        for(int i = 0; i < groupSize; i++)
            tmpTiles[markIndices[i]] = 1;

        for(int i = 0; i < tileCount; i++)
        {
            drawTile(g, tiles[i], x, tmpTiles[i] <= 0 ? y : y - offsetY);
            x += tileSpacing[0];
        }

    }

    /**
     * ref holds tile values, not slots, and only its last entry is compared. Returns the first
     * qualifying group in list order, else BattleData.noPlay(); callers test the first entry for a
     * negative value.
     */
    public final int[] findMeld(int kind, int[] ref, boolean skipTwos, boolean removeFound, boolean strict)
    {
        if(kind > 0)
        {
            Enumeration en = meldLists[kind].elements();
            int size = meldSizes[kind];
            int lastTile = ref[size - 1];
            do
            {
                if(!en.hasMoreElements())
                    break;
                int[] m;
                try
                {
                    m = (int[])en.nextElement();
                }
                catch(NoSuchElementException _ex)
                {
                    break;
                }
                // Only a group whose top tile is strictly higher than ref's top tile qualifies.
                // Tiles compare by rank first, then by suit. skipTwos excludes groups topped by
                // rank 15.
                if(skipTwos && tiles[m[size - 1]] % 100 == 15 || compareTiles(tiles[m[size - 1]], lastTile) != 1)
                    continue;
                // With removeFound, the group leaves the list before the strict test is applied.
                if(removeFound)
                    meldLists[kind].removeElement(m);
                if(!strict || containsLeadCard(m, kind))
                    return m;
            } while(true);
        }
        return BattleData.noPlay();
    }

    /**
     * Same test as findMeld, with no removal and no tile-103 rule, but scanning from the end of
     * the list, so the last qualifying group is returned.
     */
    private int[] findLast(int kind, int[] ref, boolean skipTwos)
    {
        if(kind > 0)
        {
            int nMelds = meldLists[kind].size();
            if(nMelds > 0)
            {
                int size = meldSizes[kind];
                int lastTile = ref[size - 1];
                for(int i = nMelds - 1; i >= 0; i--)
                {
                    int[] m;
                    try
                    {
                        m = (int[])meldLists[kind].elementAt(i);
                    }
                    catch(Exception _ex)
                    {
                        break;
                    }
                    if((!skipTwos || tiles[m[size - 1]] % 100 != 15) &&
                            compareTiles(tiles[m[size - 1]], lastTile) == 1)
                        return m;
                }

            }
        }
        return BattleData.noPlay();
    }

    /**
     * A selection for kind 1 needs its one slot set; other kinds need the first two slots set.
     * Kind 0 or below is never a selection.
     */
    private static boolean isSelection(int kind, int[] m)
    {
        if(kind > 0)
        {
            if(kind == 1)
                return m[0] >= 0;
            if(m[0] >= 0 && m[1] >= 0)
                return true;
        }
        return false;
    }

    /**
     * Moves a cursor through meldLists[kind]: RIGHT returns the next group after ref that beats
     * compareRef, LEFT the previous one; strict also demands tile 103. With no selection, RIGHT
     * offers only the first group, if it beats, without the strict test.
     */
    public final int[] findBetter(int kind, int direction, int[] ref, int[] reference, boolean strict, boolean hasRef)
    {
        int[] compareRef = hasRef ? reference : BattleData.NO_PLAY_TO_BEAT;
        if(kind > 0)
        {
            int size = meldSizes[kind];
            int nMelds = meldLists[kind].size();
            if(direction == Canvas.RIGHT)
            {
                if(isSelection(kind, ref))
                {
                    // indexOf matches arrays by identity, so ref must be the array taken from this
                    // list; otherwise RIGHT starts at position 0 and LEFT finds nothing.
                    int curIdx = meldLists[kind].indexOf(ref);
                    int i = curIdx + 1;
                    while(i < nMelds) 
                    {
                        int[] m = (int[])meldLists[kind].elementAt(i);
                        if(compareTiles(tiles[m[size - 1]], compareRef[size - 1]) == 1 && (!strict ||
                                (containsLeadCard(m, kind))))
                            return m;
                        i++;
                    }
                } else
                if(nMelds > 0)
                {
                    int[] first = (int[])meldLists[kind].firstElement();
                    if(compareTiles(tiles[first[size - 1]], compareRef[size - 1]) == 1)
                        return first;
                }
            } else
            if(direction == Canvas.LEFT && isSelection(kind, ref))
            {
                int curIdx = meldLists[kind].indexOf(ref);
                for(int i = curIdx - 1; i >= 0; i--)
                {
                    int[] m = (int[])meldLists[kind].elementAt(i);
                    if(compareTiles(tiles[m[size - 1]], compareRef[size - 1]) == 1 && (!strict ||
                            (containsLeadCard(m, kind))))
                        return m;
                }

            }
        }
        return BattleData.noPlay();
    }

    /**
     * 2 when any opponent holds two tiles or fewer, else 1 when this hand has at least five more
     * than the opponents' average, else -1. E.g. 13 tiles against 6, 7 and 8: average 7, 13-7 = 6,
     * so 1.
     */
    private int pressureLevel(CardHand[] hands)
    {
        int fewest = opponentHandSize(hands, false);
        if(fewest <= 2)
            return 2;
        int average = opponentHandSize(hands, true);
        if(tileCount - average >= 5)
            return 1;
        return -1;
    }

    // smallest opponent hand, or the average of the three opponents' hands
    private int opponentHandSize(CardHand[] hands, boolean average)
    {
        // 14 exceeds a 13-tile hand, so in minimum mode the first opponent always lowers it; the
        // average divides by 3, matching four seats minus this one.
        int count = 14;
        int sum = 0;
        for(int i = 0; i < 4; i++)
        {
            if(i == seat)
                continue;
            if(average)
                count = hands[i].tileCount;
            else
            if(hands[i].tileCount < count)
                count = hands[i].tileCount;
            sum += count;
        }

        if(average)
            return sum / 3;
        return count;
    }

    /**
     * Empties the group's slots, copies their values into played and lastPlayed, and lowers
     * tileCount. A strategy-1 hand keeps its holes and only drops the played group, so the other
     * groups' slots stay valid; any other hand calls analyze, which packs and rebuilds. meldType 0
     * only records a pass.
     */
    public final int[] playMeld(int meldType, int[] indices)
    {
        int[] played = BattleData.noPlay();
        lastMeldType = meldType;
        if(meldType > 0)
        {
            int size = meldSizes[meldType];
            for(int i = 0; i < size; i++)
            {
                played[i] = tiles[indices[i]];
                lastPlayed[i] = tiles[indices[i]];
                tiles[indices[i]] = 0;
            }

            // a rank-15 tile at the end of a run is moved to the front
            if((meldType == 3 || meldType == 6) && lastPlayed[4] % 100 == 15)
            {
                // A run built as ranks 3,4,5,6,15 is shown as 15,3,4,5,6. Only lastPlayed is
                // reordered; the returned played array keeps the original order.
                int last = lastPlayed[4];
                lastPlayed[4] = lastPlayed[3];
                lastPlayed[3] = lastPlayed[2];
                lastPlayed[2] = lastPlayed[1];
                lastPlayed[1] = lastPlayed[0];
                lastPlayed[0] = last;
            }
            tileCount -= size;
            if(tileCount > 0)
                if(strategy == 1)
                {
                    // removeElement matches by identity; when indices is an equal but distinct
                    // array, the list is scanned for groups with the same slots.
                    if(!meldLists[meldType].removeElement(indices))
                    {
                        Enumeration en = meldLists[meldType].elements();
                        while(en.hasMoreElements())
                        {
                            int[] m = (int[])en.nextElement();
                            if(sameTiles(m, indices))
                                meldLists[meldType].removeElement(m);
                        }
                    }
                    candidateCount--;
                } else
                {
                    analyze();
                }
        }
        return played;
    }

    /**
     * Element-wise equality; arrays of different length never match.
     */
    private static boolean sameTiles(int[] a, int[] b)
    {
        if(a.length != b.length)
            return false;
        for(int i = 0; i < b.length; i++)
            if(a[i] != b[i])
                return false;

        return true;
    }

    /**
     * Chooses the next group and returns its slots, or an array whose first entry is -1 for a
     * pass, and records the kind in lastMeldType. turnSide 1 or 3 means leading freely, turnSide 1
     * also requiring tile 103; any other value means answering arg, a kind-kindB group the choice
     * must beat.
     */
    public final int[] decide(CardHand opponents[], int turnSide, int kindB, int[] arg)
    {
        int[][] picked = new int[1][];
        int resultKind = kindB;
        // allTiles stays 99 after the switch to the fixed strategy, so the rule table rather than
        // the few-groups case decides the lead.
        int allTiles = 99;
        int[] result = new int[] {-1, 0, 0, 0, 0};
        int pressure = pressureLevel(opponents);
        // A strategy-1 hand facing an opponent with two tiles or fewer switches for good to the
        // fixed strategy, and analyze rebuilds its lists as every combination.
        if(strategy == 1 && pressure == 2)
        {
            useFixedStrategy();
            analyze();
        } else
        {
            allTiles = meldLists[1].size() + meldLists[2].size() + meldLists[3].size() + meldLists[4].size() + meldLists[5].size() + meldLists[6].size();
        }
        choice:
        if(turnSide == 1 || turnSide == 3)
        {
            // With two or fewer groups left, relaxed lets strategy-1 hands lead kinds 5 and 6 and
            // groups topped by rank 15.
            if(allTiles <= 2)
                resultKind = searchAllKinds(1, 1, 1, true, turnSide == 1, picked);
            else
            switch(rule)
            {
            case 1:
                resultKind = searchAllKinds(1, 2, 1, false, turnSide == 1, picked);
                break;

            case 2:
                resultKind = searchAllKinds(1, 1, 1, false, turnSide == 1, picked);
                break;

            case 3:
                resultKind = searchAllKinds(2, 2, 1, false, turnSide == 1, picked);
                break;

            case 4:
                resultKind = searchAllKinds(2, 1, 2, false, turnSide == 1, picked);
                break;

            case 5:
                resultKind = searchAllKinds(-1, 1, 1, true, turnSide == 1, picked);
                break;
            }
            // A strategy-1 hand that found nothing leads its last group of the first non-empty
            // kind in the order run, triplet-plus-pair, pair, single, four-of-a-rank, same-suit
            // run.
            if(picked[0][0] < 0 && strategy == 1)
            {
                int[] priorities = new int[] {3, 4, 2, 1, 5, 6};
                for(int i = 0; i < priorities.length; i++)
                {
                    picked[0] = findLast(priorities[i], BattleData.NO_PLAY_TO_BEAT, false);
                    resultKind = priorities[i];
                    if(picked[0][0] >= 0)
                        break;
                }

            }
            if(picked[0][0] >= 0)
                result = picked[0];
        } else
        {
            // Once passed, this hand keeps passing until clearSelection resets lastMeldType.
            if(lastMeldType == 0)
            {
                result[0] = -1;
            } else
            if(pressure == 1)
            {
                forcedCount++;
                resultKind = pickMeldKind(kindB, arg, 2, true, picked);
                result = picked[0];
            } else
            if(pressure == 2)
            {
                resultKind = pickMeldKind(kindB, arg, 2, true, picked);
                result = picked[0];
            } else
            {
                // result is still {-1, ...} here, so this block runs for every mode except 3.
                if(mode != 3 && result[0] < 0)
                {
                    if(shouldPreferMeld(kindB))
                    {
                        if(kindB == 1)
                        {
                            result = findMeld(1, arg, false, false, false);
                            if(result[0] >= 0)
                                break choice;
                            // If no single beats arg, a beating pair is taken out of list 2
                            // (removeFound). Its two tiles are added back as singles, and the
                            // search for a single is retried.
                            int[] cur = new int[2];
                            cur[0] = arg[0];
                            cur[1] = arg[0];
                            result = findMeld(2, cur, false, true, false);
                            if(result[0] >= 0)
                            {
                                // split the pair back into singles and retry
                                for(int i = 0; i < 2; i++)
                                {
                                    int[] removed = new int[1];
                                    removed[0] = result[i];
                                    meldLists[1].addElement(removed);
                                }

                                result = findMeld(1, arg, false, false, false);
                            }
                        } else
                        if(kindB == 2)
                        {
                            result = findMeld(2, arg, false, false, false);
                        }
                        break choice;
                    }
                    // A four-of-a-rank group may answer anything but a same-suit run; against
                    // another four-of-a-rank group it must beat arg.
                    if(canClaimFive(kindB))
                    {
                        result = findMeld(5, kindB != 5 ? BattleData.NO_PLAY_TO_BEAT : arg, false, false, false);
                        if(result[0] >= 0)
                        {
                            resultKind = 5;
                            break choice;
                        }
                    }
                    if(canClaimSix())
                    {
                        result = findMeld(6, kindB != 6 ? BattleData.NO_PLAY_TO_BEAT : arg, false, false, false);
                        if(result[0] >= 0)
                        {
                            resultKind = 6;
                            break choice;
                        }
                    }
                }
                // Mode 0 matches no case, leaving result at -1 so the hand passes.
                switch(mode)
                {
                case 1:
                    resultKind = pickMeldKind(kindB, arg, 1, false, picked);
                    result = picked[0];
                    break;

                case 2:
                    resultKind = pickMeldKind(kindB, arg, 2, false, picked);
                    result = picked[0];
                    break;

                case 3:
                    resultKind = pickMeldKind(kindB, arg, 3, true, picked);
                    result = picked[0];
                    break;
                }
            }
        }
        // lastMeldType becomes 0 on a pass, which makes later responding turns pass too.
        if(result[0] < 0)
            lastMeldType = 0;
        else
            lastMeldType = resultKind;
        return result;
    }

    /**
     * Returns the kind chosen and stores its group in outResult[0], or returns 0 and stores
     * noPlay(). bombsFirst takes the strongest same-suit run, then four-of-a-rank group, then
     * same-kind group that qualify; only a same-kind rival has to be beaten.
     */
    private int pickMeldKind(int meldKind, int[] ref, int requireRank, boolean bombsFirst, int[][] outResult)
    {
        if(bombsFirst)
        {
            int[] result = findLast(6, meldKind != 6 ? BattleData.NO_PLAY_TO_BEAT : ref, false);
            if(result[0] >= 0)
            {
                outResult[0] = result;
                return 6;
            }
            if(meldKind < 6)
            {
                result = findLast(5, meldKind != 5 ? BattleData.NO_PLAY_TO_BEAT : ref, false);
                if(result[0] >= 0)
                {
                    outResult[0] = result;
                    return 5;
                }
                result = findLast(meldKind, ref, false);
                if(result[0] >= 0)
                {
                    outResult[0] = result;
                    return meldKind;
                }
            }
        } else
        if(requireRank == 2)
        {
            if(meldKind < 5)
            {
                int[] result = findLast(meldKind, ref, true);
                if(result[0] >= 0)
                {
                    outResult[0] = result;
                    return meldKind;
                }
            }
        } else
        if(requireRank == 1)
        {
            if(meldKind < 5)
            {
                int[] result = findMeld(meldKind, ref, true, false, false);
                if(result[0] >= 0)
                {
                    outResult[0] = result;
                    return meldKind;
                }
            }
        } else
        {
            int[] result = findMeld(meldKind, ref, false, false, false);
            if(result[0] >= 0)
            {
                outResult[0] = result;
                return meldKind;
            }
            if(meldKind < 5)
            {
                result = findMeld(5, BattleData.NO_PLAY_TO_BEAT, false, false, false);
                if(result[0] >= 0)
                {
                    outResult[0] = result;
                    return 5;
                }
            } else
            if(meldKind < 6)
            {
                result = findMeld(6, BattleData.NO_PLAY_TO_BEAT, false, false, false);
                if(result[0] >= 0)
                {
                    outResult[0] = result;
                    return 6;
                }
            }
        }
        outResult[0] = BattleData.noPlay();
        return 0;
    }

    /**
     * After this, shouldPreferMeld, canClaimFive and canClaimSix always return false and every
     * playMeld rebuilds through analyze.
     */
    private void useFixedStrategy()
    {
        strategy = 2;
        mode = 2;
        rule = 5;
    }

    /**
     * Decides whether a strategy-1 hand answers a single or pair outright, judged by its rank-15
     * tiles, its other groups (groupCount) and their average top score over ten (threshold); with
     * zero or more than four rank-15 tiles it answers false.
     */
    private boolean shouldPreferMeld(int kind)
    {
        if(strategy != 1)
            return false;
        if(kind != 1 && kind != 2)
            return false;
        boolean result = false;
        // E.g. a rank-10 single (80), rank-12 pair (100) and run topped by 8 (90) give groupCount
        // 3 and threshold 270 / 3 / 10 = 9.
        int groupCount = countOwnGroups(-1, true, false);
        int threshold = countOwnGroups(-1, true, true);
        int twosCount = countTwos();
        switch(twosCount)
        {
        case 1:
            if((groupCount <= 3 && threshold >= 9 || groupCount <= 2 && threshold >= 7 || groupCount <= 1) && kind == 1)
                result = true;
            break;

        case 2:
            // True when groupCount <= 2, or 3 with threshold >= 5, or 4 with threshold >= 7.
            if(!(groupCount > 1 && groupCount > 2 && (groupCount > 3 || threshold < 5) && (groupCount > 4 || threshold < 7)))
                result = true;
            break;

        case 3:
            // True when groupCount <= 3, or up to 5 with threshold >= 5.
            if(!(groupCount > 3 && (groupCount > 5 || threshold < 5)))
                result = true;
            break;

        case 4:
            // True when groupCount <= 4, or up to 6 with threshold >= 3.
            if(!(groupCount > 4 && (groupCount > 6 || threshold < 3)))
                result = true;
            break;
        }
        return result;
    }

    /**
     * Counts rank-15 tiles held as singles or pairs, a pair counting 2, judging each group by its
     * first tile.
     */
    private int countTwos()
    {
        int result = 0;
        for(int i = 1; i <= 2;)
        {
            Enumeration en = meldLists[i].elements();
            do
            {
                if(!en.hasMoreElements())
                    break;
                try
                {
                    int[] m = (int[])en.nextElement();
                    if(tiles[m[0]] % 100 == 15)
                        if(i == 2)
                            result += 2;
                        else
                            result++;
                }
                catch(NoSuchElementException _ex)
                {
                    break;
                }
            } while(true);
            i++;
        }

        return result;
    }

    /**
     * A strategy-1 hand uses a four-of-a-rank group only when few or strong other groups remain;
     * never against a same-suit run.
     */
    private boolean canClaimFive(int blockedKind)
    {
        if(strategy != 1)
            return false;
        if(blockedKind == 6)
            return false;
        if(meldLists[5].size() <= 0)
            return false;
        boolean result = false;
        int groupCount = countOwnGroups(5, false, false);
        int threshold = countOwnGroups(5, false, true);
        // With no other groups, threshold is 0 and groupCount is 0, so this returns false. It
        // returns true with exactly one other group.
        if(groupCount <= 3 && threshold >= 9)
            result = true;
        else
        if(groupCount <= 2 && threshold >= 7)
            result = true;
        else
        if(groupCount == 1)
            result = true;
        return result;
    }

    /**
     * Same test as canClaimFive for same-suit runs, with nothing blocking it.
     */
    private boolean canClaimSix()
    {
        if(strategy != 1)
            return false;
        if(meldLists[6].size() <= 0)
            return false;
        boolean result = false;
        int groupCount = countOwnGroups(6, false, false);
        int threshold = countOwnGroups(6, false, true);
        if(groupCount <= 3 && threshold >= 9)
            result = true;
        else
        if(groupCount <= 2 && threshold >= 7)
            result = true;
        else
        if(groupCount == 1)
            result = true;
        return result;
    }

    /**
     * Counts groups of kinds 1 to 6 other than skipKind; skipTwos drops singles and pairs whose
     * first tile has rank 15. With averageScore it instead returns the average scoreGroup value
     * (last tile for singles and pairs) divided by 10, or 0 for no groups.
     */
    private int countOwnGroups(int skipKind, boolean skipTwos, boolean averageScore)
    {
        int total = 0;
        int weightedSum = 0;
        for(int i = 1; i <= 6; i++)
        {
            if(i == skipKind)
                continue;
            total += meldLists[i].size();
            if(!averageScore && !skipTwos)
                continue;
            Enumeration en = meldLists[i].elements();
            do
            {
                if(!en.hasMoreElements())
                    break;
                int[] m;
                try
                {
                    m = (int[])en.nextElement();
                    if(skipTwos && (i == 1 || i == 2) && tiles[m[0]] % 100 == 15)
                    {
                        total--;
                        continue;
                    }
                }
                catch(NoSuchElementException _ex)
                {
                    break;
                }
                if(averageScore)
                    weightedSum += scoreGroup(tiles, m, meldSizes[i], i, false);
            } while(true);
        }

        if(!averageScore)
            return total;
        if(total == 0)
            return 0;
        else
            return weightedSum / total / 10;
    }

    /**
     * Picks a group of one kind and returns its score when it beats threshold (greater for
     * compareMode 2, smaller otherwise), storing it in outResult[0]; else returns 0 and leaves
     * outResult alone.
     */
    private int searchMeld(int kind, int pickMode, int threshold, int compareMode, boolean relaxed, boolean strict, int[][] outResult)
    {
        int score = 0;
        int accepted = 0;
        boolean found = false;
        int[] current = BattleData.noPlay();
        // Unrelaxed strategy 1 never picks kinds 5 or 6 unless strict; strict requires some group
        // of the kind to hold tile 103.
        if((strategy == 1 && !relaxed || strict) && (kind == 5 || kind == 6))
        {
            if(!strict)
                return 0;
            Enumeration en = meldLists[kind].elements();
            do
            {
                if(!en.hasMoreElements())
                    break;
                int[] m;
                try
                {
                    m = (int[])en.nextElement();
                }
                catch(NoSuchElementException _ex)
                {
                    break;
                }
                if(containsLeadCard(m, kind))
                {
                    found = true;
                    break;
                }
            } while(true);
            if(!found)
                return 0;
        }
        Enumeration en = meldLists[kind].elements();
        int size = meldSizes[kind];
        do
        {
            if(!en.hasMoreElements())
                break;
            int[] m;
            try
            {
                m = (int[])en.nextElement();
            }
            catch(NoSuchElementException _ex)
            {
                break;
            }
            // strict keeps only groups holding tile 103; otherwise unrelaxed strategy 1 skips
            // groups topped by rank 15.
            if(strict ? !containsLeadCard(m, kind) : strategy == 1 && !relaxed && tiles[m[size - 1]] % 100 == 15)
                continue;
            current = m;
            score = scoreGroup(tiles, m, meldSizes[kind], kind, false);
            // pickMode 1 stops at the first eligible group; any other value keeps the last one.
            if(pickMode == 1)
                break;
        } while(true);
        if(score == 0)
            return 0;
        boolean accept;
        if(compareMode == 2)
            accept = score > threshold;
        else
            accept = score < threshold;
        if(accept)
        {
            accepted = score;
            outResult[0] = current;
        }
        return accepted;
    }

    /**
     * Tries kinds 6 down to 1, each accepted score becoming the bar the next kind must beat.
     * stopEarly 1 ends the scan after kind 3, 2 or 1 once anything is held. E.g. rule 4 takes a
     * triplet-plus-pair scoring 150, rejects a run scoring 120, then stops with kind 4.
     */
    private int searchAllKinds(int pickMode, int stopEarly, int compareMode, boolean relaxed, boolean strict, int[][] outResult)
    {
        int bestThreshold = compareMode == 2 ? 0 : 9999;
        int[][] resBuf = new int[1][];
        int bestKind = 0;
        resBuf[0] = BattleData.noPlay();
        int kind = 6;
        do
        {
            if(kind < 1)
                break;
            int lastResult;
            if((lastResult = searchMeld(kind, pickMode, bestThreshold, compareMode, relaxed, strict, resBuf)) > 0)
            {
                bestThreshold = lastResult;
                bestKind = kind;
            }
            if(kind == 3)
            {
                if(stopEarly == 1 && resBuf[0][0] >= 0)
                    break;
            } else
            if(kind == 2)
            {
                if(stopEarly == 1 && resBuf[0][0] >= 0)
                    break;
            } else
            if(kind == 1 && stopEarly == 1 && resBuf[0][0] >= 0)
                break;
            kind--;
        } while(true);
        outResult[0] = resBuf[0];
        return bestKind;
    }

    /**
     * Makes decide pass on every later responding turn until clearSelection.
     */
    public final void markPassed()
    {
        lastMeldType = 0;
    }

    /**
     * Returns the chips this hand loses: tiles left times chipsPerCard, doubled once for nine or
     * more tiles and once per rank-15 tile. E.g. 10 tiles with one rank-15 tile at 1 chip each:
     * 2^2 = 4, so 40, and scoreDelta is -40.
     */
    public final int computeScore()
    {
        int nSpecial = 0;
        int points = 1;
        if(tileCount >= 9)
            nSpecial++;
        // Strategy 1 hands keep the holes that playMeld leaves, so all 13 slots are scanned.
        for(int i = 0; i < tiles.length; i++)
            if(tiles[i] % 100 == 15)
                nSpecial++;

        for(int i = 0; i < nSpecial; i++)
            points *= 2;

        scoreDelta = GameAssets.gameState.chipsPerCard * -tileCount * points;
        totalScore += scoreDelta;
        return -scoreDelta;
    }

    public final void addRoundWin()
    {
        roundsWon++;
    }

    /**
     * Tile 103, suit 1 and rank 3, is the one strict searches require.
     */
    private boolean containsLeadCard(int[] m, int meldKind)
    {
        return containsCard(m, meldKind, 1, 3);
    }

    /**
     * A negative targetSuit or targetValue matches any suit or rank; only the first
     * meldSizes[meldKind] slots of m are checked.
     */
    private boolean containsCard(int[] m, int meldKind, int targetSuit, int targetValue)
    {
        int size = meldSizes[meldKind];
        for(int i = 0; i < size; i++)
        {
            if(targetSuit < 0 || tiles[m[i]] / 100 == targetSuit)
                if(targetValue < 0 || tiles[m[i]] % 100 == targetValue)
                    return true;
        }
        return false;
    }
}
