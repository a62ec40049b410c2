/*
 * Boots once normally, then starts the licence server script on port 18808 as a child process,
 * backdates the save's start time and restarts. It expects two message forms and then an ended
 * MIDlet. awaitPort polls until the port accepts a connection. dismissMessage reads each form's
 * text and presses its command. The process is destroyed in finally, so a failed assertion does
 * not leave it running.
 */
package unnamed;

import static org.junit.Assert.*;

import java.net.Socket;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LicenceTest
{
    @Test
    public void afterThirtyOneDaysTheStandInRefusesAndTheMidletEnds() throws Exception
    {
        // Within the 31 days the check passes and the game starts.
        Emulator.bootToMainMenu();
        Process server = new ProcessBuilder("java", "stubs/LicenceServer.java", "18808").inheritIO().start();
        try
        {
            awaitPort(18808);
            // Thirty-two days back is past the 31-day term that isExpired(31) tests in RulesTest.
            SaveStore.startTime = System.currentTimeMillis() - 32L * 24 * 60 * 60 * 1000;
            SaveStore.touch(false);
            Thread restart = Emulator.restart();
            // The first message is checked only by how it starts, the second in full.
            assertTrue(dismissMessage().startsWith("請按下確認鍵"));
            assertEquals("抱歉! 您必須先申請或續訂本服務才能進入遊戲.", dismissMessage());
            restart.join(10000);
            assertNull(MIDletBridge.getMIDletContext(GameMain.midlet));
        }
        finally
        {
            server.destroy();
        }
    }

    private static void awaitPort(int port) throws Exception
    {
        // A hundred tries 200 ms apart give the server about twenty seconds to bind before the
        // test fails.
        for (int i = 0; i < 100; i++)
            try (Socket socket = new Socket("127.0.0.1", port))
            {
                return;
            }
            catch (java.io.IOException e)
            {
                Thread.sleep(200);
            }
        fail("the licence stand-in did not start");
    }

    /** Waits for GameMain.showMessage's form, reads it and presses its OK command. */
    private static String dismissMessage()
    {
        long end = System.currentTimeMillis() + 20000;
        Displayable shown;
        while (!((shown = GameMain.display.getCurrent()) instanceof Form) && System.currentTimeMillis() < end)
            GameMain.sleepMillis(50);
        assertTrue(shown instanceof Form);
        // The message text is the form's first item.
        String text = ((StringItem) ((Form) shown).get(0)).getText();
        GameMain.sleepMillis(300);
        GameMain.defaultScreen.commandAction(null, shown);
        // Waiting until the form is replaced keeps the next call from reading the same form a
        // second time.
        while (GameMain.display.getCurrent() == shown && System.currentTimeMillis() < end)
            GameMain.sleepMillis(50);
        return text;
    }
}
