/*
 * Plays story mode from the main menu through the intro, the character wheel, the map, the map
 * menu and item list, the cell choice and one battle. Emulated key presses drive it, and each step
 * waits on the current screen. playerRecord[0] must hold the chosen character, and after the
 * battle playerRecord[1] must hold the player's chips, which the saved best figure then matches.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StoryTest
{
    @Test
    public void introWheelMapMenusBattleAndRematchQuestion() throws Exception
    {
        MenuScreen mainMenu = Emulator.bootToMainMenu();
        assertTrue(Emulator.choose(mainMenu, 1) instanceof TextScreen);
        // No character is saved yet, so closing the intro leads to the character wheel.
        GameMain intro = GameMain.currentScreen;
        Emulator.soft(-6);
        assertTrue(Emulator.awaitChange(intro) instanceof CharacterWheelScreen);
        // RIGHT turns the wheel, and fire then stores the chosen character in playerRecord[0].
        Emulator.press(Emulator.RIGHT);
        Emulator.next(Emulator.FIRE);
        int character = GameAssets.playerRecord[0];
        assertTrue(character >= 0);
        StoryMapScreen map = (StoryMapScreen) Emulator.next(Emulator.FIRE);
        // The chosen character's entry in characterStates becomes 1 once the map opens.
        assertEquals(1, GameAssets.gameState.characterStates[character]);

        // The map menu opens the item list, where up and down browse the eleven entries.
        Emulator.soft(-6);
        // Entry 9 of the map menu opens the item list, and UP from the first item lands on index
        // 10.
        StoryMapScreen items = (StoryMapScreen) Emulator.choose(Emulator.await(MenuScreen.class), 9);
        Emulator.press(Emulator.UP);
        assertEquals(10, Emulator.intField(items, "rewardIndex"));
        Emulator.soft(-7);
        MenuScreen mapMenu = Emulator.await(MenuScreen.class);
        // Soft key -7 goes back to the map menu, where UP selects entry 8, whose fire returns to
        // the same map.
        Emulator.press(Emulator.UP);
        assertEquals(8, mapMenu.selectedItem());
        assertSame(map, Emulator.next(Emulator.FIRE));

        // Cell 0 and, through it, its neighbours 1 and 4: the cursor moves only between them.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.intField(map, "cursorCell"));
        // A second RIGHT leaves the cursor on 1, since no cell past 1 is reachable yet.
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.intField(map, "cursorCell"));
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.DOWN);
        assertEquals(4, Emulator.intField(map, "cursorCell"));
        // Fire on cell 4 asks for confirmation, and fire again starts the battle with the player
        // in slot 0.
        assertTrue(Emulator.next(Emulator.FIRE) instanceof ChoiceDialog);
        BattleScreen battle = (BattleScreen) Emulator.next(Emulator.FIRE);
        assertEquals(character, BattleScreen.slotIds[0]);

        // A battle ends either in the rematch question or straight back on the map; either way the
        // chips left are already copied into playerRecord[1].
        Emulator.playUntil(() -> GameMain.currentScreen instanceof ChoiceDialog || GameMain.currentScreen instanceof StoryMapScreen, 300000);
        assertEquals(1, GameAssets.playerRecord[4]);
        assertEquals(GameAssets.gameState.chips[0], GameAssets.playerRecord[1]);
        if (GameMain.currentScreen instanceof ChoiceDialog)
        {
            // No rematch: back to the map.
            Emulator.press(Emulator.DOWN);
            Emulator.next(Emulator.FIRE);
        }
        Emulator.await(StoryMapScreen.class);
        // loadRecords(0) reads the saved best figures, the first of which must equal the chips
        // kept after this battle.
        GameAssets.loadRecords(0);
        assertEquals(GameAssets.playerRecord[1], GameAssets.bestScores[0]);
    }
}
