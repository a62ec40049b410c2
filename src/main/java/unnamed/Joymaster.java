/*
 * MIDlet entry point that reports lifecycle changes to GameMain as states 0, 1 and 2. It starts
 * the game screen only when startApp finds state 0.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class Joymaster extends MIDlet
{

    public void startApp()
    {
        // Resuming from pause finds state 2 and skips creating a new screen.
        if (GameMain.getState() == 0)
        {
            try
            {
                GameMain.startScreen(new GameAssets());    // start the game screen
            }
            catch (Exception e)
            {
            }
        }
        GameMain.setState(1);
    }

    public void pauseApp()
    {
        GameMain.setState(2);
    }

    public void destroyApp(boolean unconditional)
    {
        GameMain.setState(0);
    }

    public Joymaster()
    {
        GameMain.init(this);
    }
}
