/*
 * Drives the race and kart choice screens with key presses on an empty store in language 2. It
 * checks that both carousels wrap, that a locked level refuses OK, and that the back key steps out
 * one screen at a time. It also checks that the chosen kart sets the race's top speed,
 * acceleration and weight.
 */
package game;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChoiceTest extends GameTest
{
    /**
     * Presses a key, then waits for the level and kart slide animations to finish, so later
     * asserts read the resting choice.
     */
    void slide(int key) throws Exception
    {
        press(key);
        until(() -> !gs._levelMove && !gs._kartMove);
    }

    @Test
    public void raceChoiceSlidesWithWrapAndRefusesLockedLevels() throws Exception
    {
        launchIn(2);
        openMenu(0);
        assertEquals(GameScreen.M_CHOOSE_RACE, gs._menuState);
        // Five levels wrap: from 0, RIGHT gives 1, LEFT 0, LEFT wraps to 4, and '6' moves right
        // like RIGHT, back to 0.
        int[] keys = {RIGHT, LEFT, LEFT, '6'};
        int[] levels = {1, 0, 4, 0};
        for (int i = 0; i < keys.length; i++)
        {
            slide(keys[i]);
            assertEquals(levels[i], gs._level);
            assertEquals(GameScreen.LEVEL_X_INIT, gs._levelX);
        }
        // On a fresh store only level 0 is unlocked, so OK on level 1 keeps the race choice; '4'
        // moves left like LEFT, back to 0.
        slide(RIGHT);
        press(OK);
        assertEquals("level 1 is locked", GameScreen.M_CHOOSE_RACE, gs._menuState);
        slide('4');
        press(OK);
        assertEquals(GameScreen.M_CHOOSE_KART, gs._menuState);
        press(SOFT2);
        assertEquals(GameScreen.M_CHOOSE_RACE, gs._menuState);
        press(SOFT2);
        assertEquals(GameScreen.M_MAIN, gs._menuState);
    }

    @Test
    public void kartChoiceWrapsAndLoadsTheRaceWithThatKartsStats() throws Exception
    {
        launchIn(2);
        openMenu(0);
        press(OK);
        slide(LEFT);
        assertEquals(2, gs._kart);
        slide(RIGHT);
        assertEquals(0, gs._kart);
        // Top speed, acceleration and weight for karts 1, 2 and 0, in the order the loop reaches
        // them. The kart choice keeps its value across races, so each RIGHT steps to the next
        // kart.
        int[][] stats = {{90, 3, 1}, {120, 1, 2}, {100, 2, 2}};
        for (int i = 0; i < 3; i++)
        {
            slide(RIGHT);
            assertEquals((i + 1) % 3, gs._kart);
            press(OK);
            // The stats are read once the race has left G_INIT, and the quit waits for G_PLAYING.
            until(() -> gs._mainState == GameScreen.S_GAME && gs._gameState != GameScreen.G_INIT);
            assertEquals(stats[i][0], gs._speedMax);
            assertEquals(stats[i][1], gs._acc);
            assertEquals(stats[i][2], gs._weight);
            until(() -> gs._gameState == GameScreen.G_PLAYING);
            quitRace();
            openMenu(0);
            press(OK);
        }
    }
}
