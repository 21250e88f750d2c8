package game;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs game_2 in MicroEmulator's headless mode and drives its GameScreen as a player would:
 * keys and state changes go through the display's event thread, which also paints the frames.
 */
public abstract class GameTest
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT1 = -6, SOFT2 = -7;

    static boolean started;
    static GameScreen gs;

    /** Starts game_2, or starts it again as a second launch would, and waits for its menu. */
    GameScreen launch(boolean emptyStore) throws Exception
    {
        if (gs != null && current() == gs)
        {
            onGame(() -> gs.midlet.destroyApp(true));
        }
        if (emptyStore && started)
        {
            RecordStore.deleteRecordStore("RacingRecord");
        }
        if (!started)
        {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "game.game_2"});
        }
        else
        {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        GameScreen old = gs;
        until(() -> current() instanceof GameScreen && current() != old);
        gs = (GameScreen) current();
        until(() -> gs._mainState == GameScreen.S_MENU);
        frames(1);
        return gs;
    }

    static Displayable current()
    {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m instanceof game_2 ? Display.getDisplay(m).getCurrent() : null;
    }

    /** Launches on an empty store, picks the language at the given flag and waits for the menu. */
    GameScreen launchIn(int lang) throws Exception
    {
        launch(true);
        onGame(() -> gs._lang = (byte) lang);
        press(OK);
        until(() -> gs._menuState == GameScreen.M_MAIN && gs.mu != null);
        return gs;
    }

    /** Runs r on the event thread, between two frames, and waits for it. */
    void onGame(Runnable r) throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(gs.midlet).callSerially(() ->
        {
            try
            {
                r.run();
            }
            finally
            {
                done.countDown();
            }
        });
        assertTrue("event thread stalled", done.await(10, TimeUnit.SECONDS));
    }

    void frames(int n) throws InterruptedException
    {
        int end = gs._cptMain + n;
        until(() -> gs._cptMain >= end || gs._mainState == GameScreen.S_EXIT);
    }

    void keyDown(int key) throws Exception
    {
        onGame(() -> gs.keyPressed(key));
        frames(2);
    }

    void keyUp(int key) throws Exception
    {
        onGame(() -> gs.keyReleased(key));
        frames(3);
    }

    void press(int key) throws Exception
    {
        keyDown(key);
        keyUp(key);
    }

    static void until(BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    /** Opens the main menu entry at the given cursor position. */
    void openMenu(int entry) throws Exception
    {
        onGame(() -> gs._curs = (byte) entry);
        press(OK);
    }

    /** From the main menu: the given unlocked level and kart, until the race is playing. */
    void race(int level, int kart) throws Exception
    {
        openMenu(0);
        onGame(() -> gs._level = (byte) level);
        press(OK);
        onGame(() -> gs._kart = kart);
        press(OK);
        until(() -> gs._mainState == GameScreen.S_GAME && gs._gameState == GameScreen.G_PLAYING);
    }
}
