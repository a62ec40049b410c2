package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/** Boots the MIDlet in MicroEmulator's headless mode and presses keys on its canvas. */
final class Emulator
{
    static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;

    /** Starts the MIDlet with a new record store and waits for the sound prompt. */
    static MenuScreen boot()
    {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "unnamed.Joymaster"});
        return await(MenuScreen.class);
    }

    /** Boots and answers the sound prompt and the title, as a player does. */
    static MenuScreen bootToMainMenu()
    {
        boot();
        next(FIRE);
        return (MenuScreen) next(FIRE);
    }

    /** Waits up to ten seconds for the current screen to be of the given class. */
    static <T extends GameMain> T await(Class<T> screen)
    {
        long end = System.currentTimeMillis() + 10000;
        while (!screen.isInstance(GameMain.currentScreen))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("expected " + screen.getSimpleName() + " but the screen is " + GameMain.currentScreen);
            GameMain.sleepMillis(20);
        }
        started();
        return screen.cast(GameMain.currentScreen);
    }

    /** Presses a game action key through the canvas's own key handling and waits until it is taken. */
    static void press(int action)
    {
        ((GameView) GameMain.canvas).keyPressed(GameMain.canvas.getKeyCode(action));
        settle();
    }

    /** Presses a key and waits until the screen it was pressed on has given way to another. */
    static GameMain next(int action)
    {
        GameMain before = GameMain.currentScreen;
        press(action);
        return awaitChange(before);
    }

    /** Moves a menu's cursor down to the given entry and picks it. */
    static GameMain choose(MenuScreen menu, int item)
    {
        for (int i = 0; i < 8 && menu.selectedItem() != item; i++)
            press(DOWN);
        return next(FIRE);
    }

    static GameMain awaitChange(GameMain before)
    {
        long end = System.currentTimeMillis() + 10000;
        while (GameMain.currentScreen == before && System.currentTimeMillis() < end)
            GameMain.sleepMillis(20);
        started();
        return GameMain.currentScreen;
    }

    /** A new screen clears the key input as its loop starts: a key pressed before then is lost. */
    private static void started()
    {
        GameMain.sleepMillis(600);
    }

    /** The left (-6) or right (-7) soft key, as the command the emulator fires for it. */
    static void soft(int keyCode)
    {
        GameMain.currentScreen.commandAction(keyCode == -6 ? GameMain.leftCommand : GameMain.rightCommand, GameMain.canvas);
        settle();
    }

    static void settle()
    {
        long end = System.currentTimeMillis() + 3000;
        while ((GameMain.softKey != 0 || GameMain.navAction != 0) && System.currentTimeMillis() < end)
            GameMain.sleepMillis(10);
        GameMain.sleepMillis(300);
    }

    /**
     * Plays as a player who always takes what the screen offers: the preselected play on each
     * turn, every result board, every target pick and question, until done is true.
     */
    static void playUntil(java.util.concurrent.Callable<Boolean> done, long millis) throws Exception
    {
        long end = System.currentTimeMillis() + millis;
        while (!done.call())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("still at " + GameMain.currentScreen);
            GameMain screen = GameMain.currentScreen;
            if (screen instanceof BattleScreen)
            {
                int frames = intField(screen, "canvasFrames");
                if (((BattleScreen) screen).stage == 2 || frames == 9 || frames == 10 || frames == 14 || frames == 15)
                    press(FIRE);
            }
            else if (screen instanceof TargetPickScreen || screen instanceof ChoiceDialog)
                press(FIRE);
            GameMain.sleepMillis(100);
        }
    }

    static int intField(Object owner, String name) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(owner);
    }

    /** Runs the loader once more on a thread of its own, as a new start of the MIDlet does. */
    static Thread restart()
    {
        Thread loader = new Thread(() -> {
            try
            {
                GameMain.startScreen(new GameAssets());
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
        loader.setDaemon(true);
        loader.start();
        return loader;
    }

    /** Runs the loader again from the given screen and waits up to 20 seconds for the new start's menu. */
    static void restartFrom(GameMain screen)
    {
        restart();
        long end = System.currentTimeMillis() + 20000;
        while (GameMain.currentScreen == screen || !(GameMain.currentScreen instanceof MenuScreen))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("no new start: the screen is " + GameMain.currentScreen);
            GameMain.sleepMillis(50);
        }
    }

    /** The save's data record as the record store holds it. */
    static byte[] savedData() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("jms", false);
        try
        {
            return store.getRecord(2);
        }
        finally
        {
            store.closeRecordStore();
        }
    }
}
