/*
 * Runs the options, reset, records, help and pause paths in name order on one booted MIDlet. Each
 * test leaves the main menu current and keeps it in the shared mainMenu field for the next test.
 * Options and reset are checked against the first seven bytes of the saved data. Records are read
 * from RecordsScreen's private rows by reflection. The last test restarts and expects c_'s best
 * figure and z_'s own music setting back, so it needs the earlier tests to have run first.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu's own screens; each test starts and ends at the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest
{
    private static MenuScreen mainMenu;

    @BeforeClass
    public static void start()
    {
        mainMenu = Emulator.bootToMainMenu();
    }

    @Test
    public void a_optionsToggledAreSaved() throws Exception
    {
        // Entry 3 opens the options list, where RIGHT toggles the row under the cursor.
        assertTrue(Emulator.choose(mainMenu, 3) instanceof MenuScreen);
        // Row 0 toggles sound and row 1 vibration, as the two asserts below show.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertFalse(GameAssets.soundOn);
        assertFalse(GameAssets.vibrateOn);
        // Five downs from row 1 reach row 6, whose fire leaves the options; aa_ gets there with
        // four downs from row 2.
        for (int i = 0; i < 5; i++)
            Emulator.press(Emulator.DOWN);
        assertSame(mainMenu, Emulator.next(Emulator.FIRE));
        byte[] saved = Emulator.savedData();
        // Byte 1 holds sound, byte 2 music and byte 3 vibration, as a_ and aa_ together show;
        // bytes 0, 4, 5 and 6 are the same in every test here.
        assertArrayEquals(new byte[] {1, 0, 1, 0, 1, 1, 0}, java.util.Arrays.copyOf(saved, 7));
    }

    @Test
    public void aa_oneOptionOnAndAnotherOffIsSaved() throws Exception
    {
        assertTrue(Emulator.choose(mainMenu, 3) instanceof MenuScreen);
        // Sound was left off by a_, so RIGHT on row 0 turns it back on; vibration stays off from
        // a_, so byte 3 is still 0.
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertTrue(GameAssets.soundOn);
        assertFalse(GameAssets.musicOn);
        for (int i = 0; i < 4; i++)
            Emulator.press(Emulator.DOWN);
        assertSame(mainMenu, Emulator.next(Emulator.FIRE));
        assertArrayEquals(new byte[] {1, 1, 0, 0, 1, 1, 0}, java.util.Arrays.copyOf(Emulator.savedData(), 7));
    }

    @Test
    public void b_resetOptionsAfterYesIsSaved() throws Exception
    {
        // Entry 6 asks a yes/no question; fire on the first choice answers yes and returns to the
        // main menu with every toggle on.
        assertTrue(Emulator.choose(mainMenu, 6) instanceof ChoiceDialog);
        assertSame(mainMenu, Emulator.next(Emulator.FIRE));
        assertTrue(GameAssets.soundOn && GameAssets.vibrateOn);
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1, 0}, java.util.Arrays.copyOf(Emulator.savedData(), 7));
    }

    @Test
    public void c_recordsScreenShowsSavedFigures() throws Exception
    {
        // Each row is the digit count and then the digits from the lowest up, padded with zeros to
        // nine: 98765 gives {5, 5, 6, 7, 8, 9, 0, 0, 0}, and the higher figure comes first.
        GameAssets.recordResult(4321);
        GameAssets.recordResult(98765);
        RecordsScreen records = (RecordsScreen) Emulator.choose(mainMenu, 5);
        GameMain.sleepMillis(500);
        // rows is private, so it is read by reflection.
        java.lang.reflect.Field rows = RecordsScreen.class.getDeclaredField("rows");
        rows.setAccessible(true);
        byte[][] shown = (byte[][]) rows.get(records);
        assertArrayEquals(new byte[] {5, 5, 6, 7, 8, 9, 0, 0, 0}, shown[0]);
        assertArrayEquals(new byte[] {4, 1, 2, 3, 4, 0, 0, 0, 0}, shown[1]);
        assertSame(mainMenu, Emulator.next(Emulator.FIRE));
    }

    @Test
    public void d_helpPagesOpenAndClose() throws Exception
    {
        // Entry 2 opens the help list; fire opens a page, and DOWN scrolls it, which raises
        // firstLine.
        MenuScreen help = (MenuScreen) Emulator.choose(mainMenu, 2);
        TextScreen page = (TextScreen) Emulator.next(Emulator.FIRE);
        Emulator.press(Emulator.DOWN);
        assertTrue(page.firstLine > 0);
        // Soft key -7 closes the page back to the same help list; UP then selects entry 10, whose
        // fire returns to the main menu.
        Emulator.soft(-7);
        assertSame(help, Emulator.awaitChange(page));
        Emulator.press(Emulator.UP);
        assertEquals(10, help.selectedItem());
        assertSame(mainMenu, Emulator.next(Emulator.FIRE));
    }

    @Test
    public void e_pauseStopsTheMusicAndResumeGoesOn() throws Exception
    {
        // The main menu plays sounds[0]; hideNotify clears MidiPlayer.current and showNotify
        // brings the same player back, and the 600 ms waits give each change time to happen.
        MidiPlayer music = MidiPlayer.current;
        assertSame(GameAssets.sounds[0], music);
        ((GameView) GameMain.canvas).hideNotify();
        GameMain.sleepMillis(600);
        assertNull(MidiPlayer.current);
        ((GameView) GameMain.canvas).showNotify();
        GameMain.sleepMillis(600);
        assertSame(music, MidiPlayer.current);
        assertSame(mainMenu, GameMain.currentScreen);
    }

    @Test
    public void z_aRestartReadsTheSavedOptionsAndRecordsBack() throws Exception
    {
        assertTrue(Emulator.choose(mainMenu, 3) instanceof MenuScreen);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.RIGHT);
        assertFalse(GameAssets.musicOn);
        for (int i = 0; i < 4; i++)
            Emulator.press(Emulator.DOWN);
        assertSame(mainMenu, Emulator.next(Emulator.FIRE));
        // A new start: the statics as a new JVM has them, then the loader again.
        GameAssets.musicOn = true;
        GameAssets.bestScores = new int[5];
        Emulator.restartFrom(mainMenu);
        assertFalse(GameAssets.musicOn);
        assertTrue(GameAssets.soundOn);
        // loadRecords(0) refills bestScores from the save, where c_ stored 98765 as the best
        // figure.
        GameAssets.loadRecords(0);
        assertEquals(98765, GameAssets.bestScores[0]);
    }
}
