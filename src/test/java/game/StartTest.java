/*
 * Checks the first and second launch: the states a new screen passes through on an empty store,
 * the saved language skipping the picker, and the defaults a first launch writes.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StartTest extends GameTest
{
    @Test
    public void freshStorePassesSplashAndIntroToLanguagePicker() throws Exception
    {
        List<Integer> states = new ArrayList<Integer>();
        GameScreen before = gs;
        // Records each change of the new screen's main state, ignoring repeats and the screen
        // still current from the previous test; the test expects 0, 1, then S_MENU (4).
        boolean[] stop = watch(screen ->
        {
            if (screen != before && (states.isEmpty() || states.get(states.size() - 1) != screen._mainState))
            {
                states.add(screen._mainState);
            }
        });
        launch(true);
        until(() -> states.contains((int) GameScreen.S_MENU));
        stop[0] = true;
        assertEquals("[0, 1, 4]", states.toString());
        assertEquals(GameScreen.M_CHOOSE_LANG, gs._menuState);
        assertEquals(0, gs._lang);
    }

    @Test
    public void savedLanguageStartsInMainMenu() throws Exception
    {
        launchIn(2);
        // The exit saves language 2, so a launch that keeps the store opens the main menu in
        // English.
        onGame(() -> gs._curs = 5);
        keyDown(OK);
        until(GameTest::ended);
        launch(false);
        assertEquals(GameScreen.M_MAIN, gs._menuState);
        assertEquals(2, gs._lang);
        assertEquals("Play", gs.mu.sTrad[0]);
    }

    @Test
    public void firstLaunchStoresTheDefaults() throws Exception
    {
        launch(true);
        onGame(() -> gs.Load_Records());
        // A language not yet chosen reads -1. Only level 0 is unlocked, every table holds 50 to
        // 250, and every name letter is 'z'.
        assertEquals(-1, gs._lang);
        assertArrayEquals(new byte[] {0, 1, 1, 1, 1}, gs._locked);
        for (int level = 0; level < 5; level++)
        {
            assertArrayEquals(new int[] {50, 100, 150, 200, 250}, gs._highScores[level]);
            for (byte letter : gs._names[level])
            {
                assertEquals('z', letter);
            }
        }
    }
}
