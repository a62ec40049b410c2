/*
 * Checks that Authorize.getValue(4) returns the expected service address and that main-menu entry
 * 4 sets GameMain.quit within a second and ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.*;

import au.Authorize;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MoreGamesTest
{
    @Test
    public void moreGamesOpensTheServiceAddressAndExits() throws Exception
    {
        MenuScreen mainMenu = Emulator.bootToMainMenu();
        assertEquals("http://127.0.0.1:18808/more", Authorize.getValue(4));
        Emulator.choose(mainMenu, 4);
        GameMain.sleepMillis(1000);
        assertTrue(GameMain.quit);
        assertNull(MIDletBridge.getMIDletContext(GameMain.midlet));
    }
}
