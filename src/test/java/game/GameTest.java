package game;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs game_2 in MicroEmulator's headless mode and drives its GameScreen as a player would:
 * keys and state changes go through the display's event thread, which also paints the frames.
 */
public abstract class GameTest
{
    /**
     * Negative codes for the arrows, select and the two soft keys; digit keys are passed as their
     * characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT1 = -6, SOFT2 = -7;

    static boolean started;
    static GameScreen gs;

    /** Starts game_2, or starts it again as a second launch would, and waits for its menu. */
    void launch(boolean emptyStore) throws Exception
    {
        // A game that is still showing is ended first, so the next launch starts a new MIDlet.
        if (gs != null && current() == gs)
        {
            onGame(() -> gs.midlet.destroyApp(true));
        }
        // The headless emulator starts once per JVM, and later launches restart the MIDlet inside
        // it.
        if (!started)
        {
            started = true;
            // "--rms memory" keeps the record store in memory rather than on disk.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "game.game_2"});
        }
        else
        {
            // initMIDlet has to wait until the old game is gone.
            until(GameTest::ended);
            if (emptyStore)
            {
                // The game writes its defaults on its first launch, so the store exists by now;
                // deleting a missing store would throw.
                RecordStore.deleteRecordStore("RacingRecord");
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        GameScreen old = gs;
        // Waiting for a GameScreen other than the last one keeps a leftover screen from being
        // taken.
        until(() -> current() instanceof GameScreen && current() != old);
        gs = (GameScreen) current();
        until(() -> gs._mainState == GameScreen.S_MENU);
        // Waits one main-loop count after the switch to the menu.
        frames(1);
    }

    /** True once the host has ended game_2 and made its launcher current. */
    static boolean ended()
    {
        return !(MIDletBridge.getCurrentMIDlet() instanceof game_2);
    }

    /**
     * The game's current Displayable. Read through the display the game made, never creating one:
     * Display.getDisplay creates it unsynchronized, and a poll racing startApp made a second one.
     */
    static Displayable current()
    {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        DisplayAccess display = m instanceof game_2 ? MIDletBridge.getMIDletAccess(m).getDisplayAccess() : null;
        return display == null ? null : display.getCurrent();
    }

    /** Launches on an empty store, picks the language at the given flag and waits for the menu. */
    void launchIn(int lang) throws Exception
    {
        launch(true);
        // Sets the picker's flag directly, and OK then loads that language.
        onGame(() -> gs._lang = (byte) lang);
        press(OK);
        until(() -> gs._menuState == GameScreen.M_MAIN && gs.mu != null);
    }

    /** Runs r on the event thread, between two frames, and waits for it; rethrows its failure. */
    void onGame(Runnable r) throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        // The latch and this array bring completion and any failure back from the event thread.
        Throwable[] failure = new Throwable[1];
        Display.getDisplay(gs.midlet).callSerially(() ->
        {
            try
            {
                r.run();
            }
            catch (Throwable t)
            {
                failure[0] = t;
            }
            finally
            {
                done.countDown();
            }
        });
        // A stuck event thread fails the test after 10 seconds instead of hanging it.
        assertTrue("event thread stalled", done.await(10, TimeUnit.SECONDS));
        // Errors, assertion failures among them, are rethrown unchanged, and other throwables are
        // wrapped.
        if (failure[0] instanceof Error)
        {
            throw (Error) failure[0];
        }
        if (failure[0] != null)
        {
            throw new AssertionError(failure[0]);
        }
    }

    /** Runs setup, exactly one frame of the race, then check, on the event thread. */
    void tick(Runnable setup, Runnable check) throws Exception
    {
        onGame(() ->
        {
            setup.run();
            play();
            check.run();
        });
    }

    /** One frame of the race, on the calling thread. */
    static void play()
    {
        // The frame draws into an off-screen image, not onto the display.
        gs.Update_Game(Image.createImage(176, 220).getGraphics());
    }

    /** No new obstacle or sumo from here on: a test places its own. */
    void calm() throws Exception
    {
        // Half of Integer.MIN_VALUE keeps both counters far below zero while leaving room to step
        // them either way without overflow.
        onGame(() -> gs._cptObj = gs._cptSumo = Integer.MIN_VALUE / 2);
    }

    /** Hands the current GameScreen to sample every millisecond until the returned flag is set. */
    static boolean[] watch(Consumer<GameScreen> sample)
    {
        boolean[] stop = new boolean[1];
        Thread t = new Thread(() ->
        {
            while (!stop[0])
            {
                if (current() instanceof GameScreen)
                {
                    sample.accept((GameScreen) current());
                }
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        });
        // As a daemon, a watcher that is never stopped doesn't keep the JVM alive.
        t.setDaemon(true);
        t.start();
        return stop;
    }

    void frames(int n) throws InterruptedException
    {
        int end = gs._cptMain + n;
        // S_EXIT also ends the wait, so waiting on a game that is closing can't time out.
        until(() -> gs._cptMain >= end || gs._mainState == GameScreen.S_EXIT);
    }

    void keyDown(int key) throws Exception
    {
        onGame(() -> gs.keyPressed(key));
        // Two frames let keyUpdate move the key from 1 (pressed) to 2 (held).
        frames(2);
    }

    void keyUp(int key) throws Exception
    {
        onGame(() -> gs.keyReleased(key));
        // Three frames cover the release steps -1 and -2 and the key's return to 0.
        frames(3);
    }

    void press(int key) throws Exception
    {
        keyDown(key);
        keyUp(key);
    }

    static void until(BooleanSupplier condition) throws InterruptedException
    {
        // Each wait has 15 seconds, with the condition checked every 5 ms.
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
        // Jumps the cursor straight to the entry instead of stepping there with keys.
        onGame(() -> gs._curs = (byte) entry);
        press(OK);
    }

    /** From the main menu: the given unlocked level and kart, until the race is playing, calm. */
    void race(int level, int kart) throws Exception
    {
        openMenu(0);
        onGame(() -> gs._level = (byte) level);
        press(OK);
        onGame(() -> gs._kart = kart);
        press(OK);
        until(() -> gs._mainState == GameScreen.S_GAME && gs._gameState == GameScreen.G_PLAYING);
        calm();
    }

    /** Pauses the race and takes Quit, back to the main menu. */
    void quitRace() throws Exception
    {
        press(SOFT1);
        // The pause cursor starts on Continue, and DOWN moves it to Quit.
        press(DOWN);
        press(OK);
        until(() -> gs._mainState == GameScreen.S_MENU);
        frames(1);
    }

    /** The game's saved record, as the host holds it. */
    static byte[] record() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("RacingRecord", false);
        // All the game's data sits in the store's first record.
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }
}
