/*
 * Boots to the main menu and picks entry 7, which must open a TextScreen. Fire closes it, and a
 * second later the default screen is current and the MIDlet context is gone.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest
{
    @Test
    public void exitShowsTheCreditsPageThenEndsTheMidlet() throws Exception
    {
        MenuScreen mainMenu = Emulator.bootToMainMenu();
        assertTrue(Emulator.choose(mainMenu, 7) instanceof TextScreen);
        Emulator.press(Emulator.FIRE);
        GameMain.sleepMillis(1000);
        assertSame(GameMain.defaultScreen, GameMain.currentScreen);
        assertNull(MIDletBridge.getMIDletContext(GameMain.midlet));
    }
}
