/*
 * Sets the trial count one short of targetScore, starts a free-play match and waits for the
 * battle's canvasFrames to reach 15, by which point the count has reached targetScore. Fire then
 * brings up a message form, whose command is pressed through GameMain.defaultScreen. After that,
 * the MIDlet context must go away and GameMain.quit must be set. One 60-second deadline bounds all
 * three waits.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TrialTest
{
    @Test
    public void trialStopsAfterTheLastAllowedMatchIsDealt() throws Exception
    {
        MenuScreen mainMenu = Emulator.bootToMainMenu();
        // As a copy whose sid is -1 has it: two of the three free-play matches already played.
        GameAssets.showTextBox = true;
        GameAssets.totalScore = GameAssets.targetScore - 1;
        Emulator.choose(mainMenu, 0);
        Emulator.next(Emulator.FIRE);
        Emulator.next(Emulator.FIRE);
        final BattleScreen battle = (BattleScreen) Emulator.next(Emulator.FIRE);
        long end = System.currentTimeMillis() + 60000;
        while (Emulator.intField(battle, "canvasFrames") != 15)
        {
            assertTrue(System.currentTimeMillis() < end);
            GameMain.sleepMillis(100);
        }
        assertEquals(GameAssets.targetScore, GameAssets.totalScore);
        Emulator.press(Emulator.FIRE);
        Displayable shown;
        while (!((shown = GameMain.display.getCurrent()) instanceof Form))
        {
            assertTrue(System.currentTimeMillis() < end);
            GameMain.sleepMillis(50);
        }
        GameMain.sleepMillis(300);
        GameMain.defaultScreen.commandAction(null, shown);
        while (MIDletBridge.getMIDletContext(GameMain.midlet) != null)
        {
            assertTrue(System.currentTimeMillis() < end);
            GameMain.sleepMillis(50);
        }
        assertTrue(GameMain.quit);
    }
}
