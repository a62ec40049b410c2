/*
 * Checks the card rules of CardHand and BattleData and the licence term of SaveStore by direct
 * calls. One boot runs first so the shared GameAssets state exists. deal shuffles with a seeded
 * Random, so each seed always gives the same four thirteen-card hands.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of the card table and the save that the jobs rest on, run inside the booted MIDlet. */
public class RulesTest
{
    @BeforeClass
    public static void start()
    {
        Emulator.bootToMainMenu();
    }

    private static CardHand[] deal(long seed, int difficulty)
    {
        int[] deck = new int[52];
        for (int i = 0; i < 52; i++)
            deck[i] = (i / 13 + 1) * 100 + i % 13 + 3;
        Random random = new Random(seed);
        // Fisher-Yates shuffle: every position from the top down swaps with a random position at
        // or below it.
        for (int i = 51; i > 0; i--)
        {
            int j = random.nextInt(i + 1), card = deck[i];
            deck[i] = deck[j];
            deck[j] = card;
        }
        CardHand[] hands = new CardHand[4];
        for (int seat = 0; seat < 4; seat++)
        {
            hands[seat] = new CardHand(seat == 0 ? 1 : 0, seat, difficulty);
            hands[seat].addTiles(deck, seat * 13, 13);
            // buildMelds runs once all thirteen cards are in, before decide is asked for a play.
            hands[seat].buildMelds();
        }
        return hands;
    }

    @Test
    public void computerSeatLeadingAFreshTablePlaysAMeld()
    {
        // Across seeds 1 to 20, seat 1 with nothing to beat must return a meld of positive kind,
        // and playing it removes meldSizes[kind] cards from the thirteen.
        for (long seed = 1; seed <= 20; seed++)
        {
            CardHand[] hands = deal(seed, 3);
            int[] meld = hands[1].decide(hands, 1, 0, BattleData.NO_PLAY_TO_BEAT);
            assertTrue(meld[0] >= 0);
            int kind = hands[1].lastMeldType;
            assertTrue("seed " + seed, kind > 0);
            hands[1].playMeld(kind, meld);
            assertEquals(13 - CardHand.meldSizes[kind], hands[1].tileCount);
        }
    }

    @Test
    public void losingHandPaysDoubleForEachTwoEvenAfterPlaysLeftHoles()
    {
        // gameMode 0 and reset prepare the table that the score reads; scoreDelta is then the
        // negative of the score.
        GameAssets.gameState.gameMode = 0;
        GameAssets.gameState.reset();
        CardHand hand = new CardHand(0, 1, 0);
        // Suit 1 ranks 3 to 14 plus card 215, the 2 of suit 2; kind 1 with index 0 plays one card
        // from the front of the hand.
        hand.addTiles(new int[] {103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 215}, 0, 13);
        hand.playMeld(1, new int[] {0});
        assertEquals(12, hand.tileCount);
        // 12 tiles: doubled once for holding 9 or more and once for the 2 (rank 15).
        assertEquals(48, hand.computeScore());
        assertEquals(-48, hand.scoreDelta);
    }

    @Test
    public void secondGroupStraightAfterAFlushIsScoredAsAStraight() throws Exception
    {
        // kindAt is private and static, so it is called by reflection with a null receiver. The
        // first argument walks over five candidates, while the other four stay 1, 2, 1 and 5.
        Method classify = CardHand.class.getDeclaredMethod("kindAt", int.class, int.class, int.class, int.class, int.class);
        classify.setAccessible(true);
        // One list-6 candidate, two list-5 candidates, one list-3, one list-4.
        int[] kinds = new int[5];
        for (int i = 0; i < 5; i++)
            kinds[i] = (Integer) classify.invoke(null, i, 1, 2, 1, 5);
        assertArrayEquals(new int[] {6, 5, 5, 3, 4}, kinds);
    }

    @Test
    public void playerSeatComesFirstAmongTheTakenSlots()
    {
        BattleData table = GameAssets.gameState;
        // Only slots 2, 5, 6 and 8 are taken, and slot 5 is the one in state 1. Over ten rounds,
        // pickSlots(true) must always put 5 first and return exactly these four slots, whatever
        // order the rest come in.
        Arrays.fill(table.characterStates, -1);
        table.characterStates[2] = 0;
        table.characterStates[5] = 1;
        table.characterStates[6] = 0;
        table.characterStates[8] = 0;
        for (int round = 0; round < 10; round++)
        {
            int[] seats = table.pickSlots(true);
            assertEquals(5, seats[0]);
            int[] sorted = seats.clone();
            Arrays.sort(sorted);
            assertArrayEquals(new int[] {2, 5, 6, 8}, sorted);
        }
    }

    @Test
    public void licenceTermRunsOutAfterThirtyOneDaysOrWhenTheClockWentBack()
    {
        // A start thirty days back with lastTime a second ago is within 31 days, and thirty-two
        // days back is past it. A lastTime an hour ahead of now counts as the clock having gone
        // back, so it is expired even with a start of now.
        long now = System.currentTimeMillis();
        SaveStore.startTime = now - 30L * 24 * 60 * 60 * 1000;
        SaveStore.lastTime = now - 1000;
        assertFalse(SaveStore.isExpired(31));
        SaveStore.startTime = now - 32L * 24 * 60 * 60 * 1000;
        assertTrue(SaveStore.isExpired(31));
        SaveStore.startTime = now;
        SaveStore.lastTime = now + 60 * 60 * 1000;
        assertTrue(SaveStore.isExpired(31));
    }
}
