package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class TrialCountTest
{
    @Test
    public void aDealtMatchOfATrialCopyIsCountedAfterANewStart() throws Exception
    {
        MenuScreen mainMenu = Emulator.bootToMainMenu();
        // As a copy whose sid is -1 has it.
        GameAssets.showTextBox = true;
        Emulator.choose(mainMenu, 0);
        Emulator.next(Emulator.FIRE);
        Emulator.next(Emulator.FIRE);
        Emulator.next(Emulator.FIRE);
        // Quit the match from the pause menu on the player's first turn.
        Emulator.playUntil(() -> GameMain.currentScreen instanceof BattleScreen && ((BattleScreen) GameMain.currentScreen).stage == 2, 120000);
        assertEquals(1, GameAssets.totalScore);
        Emulator.soft(-6);
        Emulator.await(MenuScreen.class);
        Emulator.press(Emulator.UP);
        mainMenu = (MenuScreen) Emulator.next(Emulator.FIRE);
        // A new start: the count as a new JVM has it, then the loader again.
        GameAssets.totalScore = 0;
        Emulator.restartFrom(mainMenu);
        assertEquals(1, GameAssets.totalScore);
    }
}
