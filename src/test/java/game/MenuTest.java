/*
 * Walks the main menu and its five sub-screens after an English, empty-store launch. It also
 * checks the per-frame key state that every menu reads. The six-entry cursor wraps, '8' steps like
 * DOWN, each of entries 0 to 4 opens its screen, and the back soft key returns from each.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest extends GameTest
{
    @Test
    public void mainMenuCursorWrapsAndEachEntryOpensItsScreen() throws Exception
    {
        launchIn(2);
        assertEquals(0, gs._curs);
        // From 0, UP wraps to the last entry, 5.
        press(UP);
        assertEquals(5, gs._curs);
        press(DOWN);
        assertEquals(0, gs._curs);
        press('8');
        assertEquals(1, gs._curs);
        // Screens for entries 0 to 4; entry 5 is the exit, which SaveTest covers.
        byte[] screens = {GameScreen.M_CHOOSE_RACE, GameScreen.M_HELP, GameScreen.M_OPTIONS, GameScreen.M_SCORES, GameScreen.M_CREDITS};
        for (int entry = 0; entry < screens.length; entry++)
        {
            openMenu(entry);
            assertEquals(screens[entry], gs._menuState);
            press(SOFT2);
            assertEquals(GameScreen.M_MAIN, gs._menuState);
        }
    }

    @Test
    public void helpTurnsToPageTwoThenReturnsAndBackReturnsAtOnce() throws Exception
    {
        launchIn(2);
        openMenu(1);
        assertEquals(0, gs._help);
        // OK on page 0 turns to page 1 and stays in help; on page 1, '5' acts as OK and returns to
        // the main menu.
        press(OK);
        assertEquals(GameScreen.M_HELP, gs._menuState);
        assertEquals(1, gs._help);
        press('5');
        assertEquals(GameScreen.M_MAIN, gs._menuState);
        openMenu(1);
        press(SOFT2);
        assertEquals(GameScreen.M_MAIN, gs._menuState);
    }

    @Test
    public void highScoresCycleTheFiveLevels() throws Exception
    {
        launchIn(2);
        openMenu(3);
        // Each OK shows the next level's table: 1, 2, 3, 4, then back to 0.
        for (int level = 1; level <= 5; level++)
        {
            press(OK);
            assertEquals(level % 5, gs._levelScore);
        }
        assertEquals(GameScreen.M_SCORES, gs._menuState);
        press(SOFT2);
        assertEquals(GameScreen.M_MAIN, gs._menuState);
    }

    @Test
    public void creditsReturnOnOkOrBack() throws Exception
    {
        launchIn(2);
        for (int key : new int[] {OK, SOFT2})
        {
            openMenu(4);
            assertEquals(GameScreen.M_CREDITS, gs._menuState);
            press(key);
            assertEquals(GameScreen.M_MAIN, gs._menuState);
        }
    }

    @Test
    public void keyUpdateStepsPressHoldAndRelease() throws Exception
    {
        launchIn(2);
        // A press sets 1, and each update adds one up to a cap of 20, so 2 plus 30 updates stays
        // at 20. A release sets -1, the next update gives -2, and the one after gives 0, where the
        // key rests.
        onGame(() ->
        {
            gs.keyPressed(UP);
            assertEquals(1, gs._keyMap[GameScreen.KEY_UP]);
            gs.keyUpdate();
            assertEquals(2, gs._keyMap[GameScreen.KEY_UP]);
            for (int frame = 0; frame < 30; frame++)
            {
                gs.keyUpdate();
            }
            assertEquals(20, gs._keyMap[GameScreen.KEY_UP]);
            gs.keyReleased(UP);
            assertEquals(-1, gs._keyMap[GameScreen.KEY_UP]);
            gs.keyUpdate();
            assertEquals(-2, gs._keyMap[GameScreen.KEY_UP]);
            gs.keyUpdate();
            assertEquals(0, gs._keyMap[GameScreen.KEY_UP]);
            gs.keyUpdate();
            assertEquals(0, gs._keyMap[GameScreen.KEY_UP]);
        });
    }
}
