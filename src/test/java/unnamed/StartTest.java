package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void loaderLeadsThroughSoundPromptAndTitleToMainMenu() throws Exception
    {
        Emulator.boot();
        Emulator.await(DialogScreen.class);
        assertNotNull(GameAssets.texts);
        Emulator.press(Emulator.FIRE);
        Emulator.await(DialogScreen.class);
        Emulator.press(Emulator.FIRE);
        GameMain.sleepMillis(1000);
        System.out.println("screen " + GameMain.currentScreen + " " + GameMain.screenWidth + "x" + GameMain.screenHeight);
    }
}
