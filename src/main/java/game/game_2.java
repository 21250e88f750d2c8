package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone's MIDP host starts. It shows one GameScreen, which runs the whole game.
 */
public class game_2 extends MIDlet
{
    /**
     * Set by the first destroyApp, so notifyDestroyed runs at most once for this instance.
     */
    boolean _destroyed;

    public void startApp()
    {
        // Each start makes a new GameScreen, and the tests tell one launch from the next by that
        // instance.
        Display.getDisplay(this).setCurrent(new GameScreen(this));
    }

    public void pauseApp()
    {
    }

    /**
     * Called by GameScreen, without a try, once its records are saved. While the host ends the
     * MIDlet it hides the screen, and GameScreen.hideNotify calls this again, so only the first
     * call notifies the host.
     */
    public void destroyApp(boolean unconditional)
    {
        if (!_destroyed)
        {
            _destroyed = true;
            notifyDestroyed();
        }
    }
}
