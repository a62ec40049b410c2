package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class FreePlayTest
{
    @Test
    public void matchAgainstThreeComputerSeatsSettlesChipsThenPauseMenuQuits() throws Exception
    {
        MenuScreen mainMenu = Emulator.bootToMainMenu();
        assertTrue(Emulator.choose(mainMenu, 0) instanceof CharacterWheelScreen);
        // Select marks the front character of the wheel, then confirm, then let the opponents be drawn.
        assertTrue(Emulator.next(Emulator.FIRE) instanceof CharacterWheelScreen);
        assertTrue(Emulator.next(Emulator.FIRE) instanceof ChoiceDialog);
        final BattleScreen first = (BattleScreen) Emulator.next(Emulator.FIRE);
        int player = GameAssets.gameState.wheelOrder[7];
        assertEquals(player, BattleScreen.slotIds[0]);

        Emulator.playUntil(() -> GameMain.currentScreen instanceof BattleScreen && GameMain.currentScreen != first, 300000);
        // One seat emptied its hand, the computer seats played cards, and the chips only changed hands.
        int emptied = 0;
        for (int i = 0; i < 4; i++)
            if (first.fighters[i].tileCount == 0)
                emptied++;
        assertEquals(1, emptied);
        for (int i = 1; i < 4; i++)
            assertTrue(first.fighters[i].tileCount < 13);
        int[] chips = GameAssets.gameState.chips;
        assertEquals(4000, chips[0] + chips[1] + chips[2] + chips[3]);
        assertTrue(java.util.Arrays.stream(chips).max().getAsInt() > 1000);
        // The canvas may paint a rematch's screen before its step() has loaded the fighters.
        new BattleScreen(false).paint(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());

        // The pause menu on the player's turn: quit is its last entry.
        Emulator.playUntil(() -> GameMain.currentScreen instanceof BattleScreen && ((BattleScreen) GameMain.currentScreen).stage == 2, 120000);
        Emulator.soft(-6);
        Emulator.await(MenuScreen.class);
        Emulator.press(Emulator.UP);
        Emulator.next(Emulator.FIRE);
        MenuScreen menu = Emulator.await(MenuScreen.class);
        assertEquals(0, menu.selectedItem());
    }
}
