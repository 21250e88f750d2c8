/*
 * Covers the end of a race and the high-score tables. finish sets the place, the time and the
 * finish countdown so that the next frames end the race; enter jumps straight into name entry. The
 * tests check the win screen and unlock, scoring as 1000 minus the seconds, and letter entry. They
 * also check insertion into a five-score table kept lowest first, and the saved record.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class ResultTest extends GameTest
{
    void finish(int position, int seconds) throws Exception
    {
        onGame(() ->
        {
            gs._position = (byte) position;
            gs._time = seconds;
            gs._cptFinish = 15;
        });
    }

    @Test
    public void firstPlaceShowsTheWinScreenUnlocksTheNextLevelAndLeadsToNameEntry() throws Exception
    {
        launchIn(2);
        race(0, 0);
        finish(0, 95);
        until(() -> gs._gameState == GameScreen.G_WIN);
        frames(1);
        assertTrue(gs._img[GameScreen.WIN].loaded);
        // The next level shows as unlocked only after OK leaves the win screen for G_END.
        assertEquals(1, gs._locked[1]);
        press(OK);
        assertEquals(GameScreen.G_END, gs._gameState);
        assertEquals(0, gs._locked[1]);
        assertEquals(1000 - gs._time, gs._score);
        // The test waits for the shown score to count up to the real one before pressing OK, which
        // leads to name entry for level 0.
        until(() -> gs._tmpScore == gs._score);
        press(OK);
        until(() -> gs._mainState == GameScreen.S_MENU);
        assertEquals(GameScreen.M_ENTER_SCORE, gs._menuState);
        assertEquals(0, gs._levelScore);
    }

    @Test
    public void aLateFinishScoresZeroUnlocksNothingAndReturnsToTheMenu() throws Exception
    {
        launchIn(2);
        race(0, 0);
        finish(3, 1200);
        until(() -> gs._gameState == GameScreen.G_END);
        // 1000 minus 1200 would be negative; the score is 0, level 1 stays locked and OK goes
        // straight to the main menu.
        assertEquals(0, gs._score);
        assertEquals(1, gs._locked[1]);
        press(OK);
        until(() -> gs._mainState == GameScreen.S_MENU);
        assertEquals(GameScreen.M_MAIN, gs._menuState);
    }

    /** Name entry for the given level and score, on its given letter. */
    void enter(int level, int score, int letter) throws Exception
    {
        onGame(() ->
        {
            gs._levelScore = (byte) level;
            gs._score = score;
            gs._nbLetter = (byte) letter;
            gs._tmpLetter = new byte[3];
            gs._menuState = GameScreen.M_ENTER_SCORE;
        });
    }

    @Test
    public void nameEntryWrapsLettersAndThirdOkFilesTheScoreInOrder() throws Exception
    {
        launchIn(2);
        enter(0, 160, 0);
        // Letters run from 0 to 25 with wrap: UP from 0 gives 25, and DOWN steps up. '8' acts as
        // DOWN, '2' as UP, and each OK moves to the next letter.
        int[] keys = {UP, DOWN, DOWN, OK, DOWN, '8', OK, '2'};
        String[] after = {"[25, 0, 0] 0", "[0, 0, 0] 0", "[1, 0, 0] 0", "[1, 0, 0] 1", "[1, 1, 0] 1", "[1, 2, 0] 1",
            "[1, 2, 0] 2", "[1, 2, 25] 2"};
        for (int i = 0; i < keys.length; i++)
        {
            press(keys[i]);
            assertEquals(after[i], Arrays.toString(gs._tmpLetter) + " " + gs._nbLetter);
        }
        press(OK);
        assertEquals(GameScreen.M_SCORES, gs._menuState);
        // 160 lands third in the ascending table, and its letters b, c, z take name bytes 6 to 8.
        assertArrayEquals(new int[] {100, 150, 160, 200, 250}, gs._highScores[0]);
        assertEquals("zzzzzzbczzzzzzz", new String(gs._names[0], "US-ASCII"));
        byte[] saved = record();
        // In the record each score takes four bytes, one decimal digit each, so level 0's third
        // score sits at bytes 8 to 11; names start at byte 100.
        assertArrayEquals(new byte[] {0, 1, 6, 0}, Arrays.copyOfRange(saved, 8, 12));
        assertEquals("zzzzzzbczzzzzzz", new String(saved, 100, 15, "US-ASCII"));
    }

    @Test
    public void aNewScoreGoesToTheBottomOrTheTopAndTheLowestIsDropped() throws Exception
    {
        launchIn(2);
        int[] scores = {60, 300};
        // From 50 to 250, a 60 replaces the lowest at the bottom, and a 300 shifts all down and
        // goes last. The dropped 50's name, zzz, goes with it, and letters 0, 0, 0 read aaa.
        int[][] tables = {{60, 100, 150, 200, 250}, {100, 150, 200, 250, 300}};
        String[] names = {"aaabbbcccdddeee", "bbbcccdddeeeaaa"};
        for (int i = 0; i < 2; i++)
        {
            onGame(() ->
            {
                gs._highScores[1] = new int[] {50, 100, 150, 200, 250};
                gs._names[1] = "zzzbbbcccdddeee".getBytes();
            });
            enter(1, scores[i], 2);
            press(OK);
            assertArrayEquals(tables[i], gs._highScores[1]);
            assertEquals(names[i], new String(gs._names[1], "US-ASCII"));
        }
    }
}
