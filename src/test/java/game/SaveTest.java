/*
 * Checks the saved record through a direct save and load round trip. It also checks both ways the
 * game ends, the menu's exit entry and the screen being hidden; each writes the record before the
 * MIDlet goes.
 */
package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class SaveTest extends GameTest
{
    @Test
    public void saveThenLoadReadsBackScoresNamesLanguageAndLocks() throws Exception
    {
        launchIn(2);
        // Everything runs on the event thread: fields are changed, saved, wiped and loaded back.
        // Level 0 was never touched and reads its defaults.
        onGame(() ->
        {
            gs._highScores[3] = new int[] {987, 1000, 0, 9, 250};
            gs._names[3] = "abcdefghijklmno".getBytes();
            gs._lang = 5;
            gs._locked = new byte[] {0, 0, 1, 0, 1};
            gs.Save_Records();
            gs._highScores[3] = new int[5];
            gs._names[3] = new byte[15];
            gs._lang = 0;
            gs._locked = new byte[5];
            gs.Load_Records();
            assertArrayEquals(new int[] {987, 1000, 0, 9, 250}, gs._highScores[3]);
            assertArrayEquals("abcdefghijklmno".getBytes(), gs._names[3]);
            assertEquals(5, gs._lang);
            assertArrayEquals(new byte[] {0, 0, 1, 0, 1}, gs._locked);
            assertArrayEquals(new int[] {50, 100, 150, 200, 250}, gs._highScores[0]);
        });
    }

    @Test
    public void menuExitSavesAndEndsTheMidlet() throws Exception
    {
        launchIn(2);
        onGame(() ->
        {
            gs._highScores[2][0] = 77;
            gs._curs = 5;
        });
        keyDown(OK);
        until(GameTest::ended);
        assertEquals(GameScreen.S_EXIT, gs._mainState);
        // Level 2's first score sits at byte 40, 20 bytes per level, written as the digits 0, 0,
        // 7, 7; byte 176 holds language 2.
        assertArrayEquals(new byte[] {0, 0, 7, 7}, Arrays.copyOfRange(record(), 40, 44));
        assertEquals(2, record()[176]);
    }

    @Test
    public void hiddenScreenSavesAndEndsTheMidlet() throws Exception
    {
        launchIn(2);
        onGame(() ->
        {
            gs._highScores[4][4] = 999;
            // hideNotify saves and ends the MIDlet just as the exit entry does; 999 as level 4's
            // last score lands at bytes 96 to 99.
            gs.hideNotify();
        });
        until(GameTest::ended);
        assertArrayEquals(new byte[] {0, 9, 9, 9}, Arrays.copyOfRange(record(), 96, 100));
    }
}
