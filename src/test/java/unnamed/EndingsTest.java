package unnamed;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Both ways to play, played to their ends; each test starts and ends at the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingsTest
{
    private static MenuScreen mainMenu;

    @BeforeClass
    public static void start()
    {
        mainMenu = Emulator.bootToMainMenu();
    }

    /** From the main menu through the intro and the wheel to a battle against map cells 0, 1 and 4. */
    private static BattleScreen storyBattle()
    {
        Emulator.choose(mainMenu, 1);
        GameMain intro = GameMain.currentScreen;
        Emulator.soft(-6);
        if (Emulator.awaitChange(intro) instanceof CharacterWheelScreen)
        {
            Emulator.next(Emulator.FIRE);
            Emulator.next(Emulator.FIRE);
        }
        return pickCells();
    }

    private static BattleScreen pickCells()
    {
        Emulator.await(StoryMapScreen.class);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.DOWN);
        Emulator.next(Emulator.FIRE);
        return (BattleScreen) Emulator.next(Emulator.FIRE);
    }

    @Test
    public void a_freePlayEndsWithTheFinalBannerWhenASeatHasNoChipsLeft() throws Exception
    {
        Emulator.choose(mainMenu, 0);
        Emulator.next(Emulator.FIRE);
        Emulator.next(Emulator.FIRE);
        // A round in which only the player pays leaves every seat some chips: a rematch follows.
        final BattleScreen[] battle = {(BattleScreen) Emulator.next(Emulator.FIRE)};
        Arrays.fill(GameAssets.gameState.chips, 1, 4, 1);
        Emulator.playUntil(() -> {
            if (GameMain.currentScreen instanceof BattleScreen)
                battle[0] = (BattleScreen) GameMain.currentScreen;
            return GameMain.currentScreen instanceof MenuScreen;
        }, 300000);
        mainMenu = (MenuScreen) GameMain.currentScreen;
        int broke = 0;
        for (int i = 0; i < 4; i++)
            if (GameAssets.gameState.chips[i] == 0)
                broke++;
        assertTrue(broke > 0);
        assertTrue(Emulator.intField(battle[0], "canvasFrames") == 12);
    }

    @Test
    public void b_storyEndsWhenEveryCharacterIsOutOfLives() throws Exception
    {
        storyBattle();
        int character = GameAssets.playerRecord[0];
        for (int i = 0; i < 8; i++)
            GameAssets.charStats[i][5] = 0;
        Emulator.playUntil(() -> GameMain.currentScreen instanceof StoryMapScreen, 300000);
        assertEquals(4, Emulator.intField(GameMain.currentScreen, "mode"));
        mainMenu = (MenuScreen) Emulator.next(Emulator.FIRE);
        // The finished run is dropped and saved, so story mode starts again at the wheel.
        assertTrue(character >= 0);
        assertEquals(-1, GameAssets.playerRecord[0]);
        assertEquals(-1, java.nio.ByteBuffer.wrap(Emulator.savedData(), 40, 4).getInt());
    }

    @Test
    public void c_storyIsOverWhenThePlayerRunsOutOfChips() throws Exception
    {
        storyBattle();
        // A round can leave the player's chips as they were, so several matches may be needed.
        for (int match = 0; match < 20 && !(GameMain.currentScreen instanceof StoryMapScreen); match++)
        {
            GameAssets.gameState.chips[0] = 1;
            // No opponent runs out first, which would lead back to the map.
            Arrays.fill(GameAssets.gameState.chips, 1, 4, 100000);
            // Each rematch question is answered yes until the player is out of chips.
            GameMain battle = GameMain.currentScreen;
            Emulator.playUntil(() -> GameMain.currentScreen instanceof StoryMapScreen
                    || GameMain.currentScreen instanceof BattleScreen && GameMain.currentScreen != battle, 300000);
        }
        assertEquals(3, Emulator.intField(GameMain.currentScreen, "mode"));
        assertEquals(0, GameAssets.gameState.chips[0]);
        mainMenu = (MenuScreen) Emulator.next(Emulator.FIRE);
        assertEquals(-1, GameAssets.playerRecord[0]);
    }
}
