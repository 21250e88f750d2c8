/*
 * Exercises a race on level 0 with kart 0, whose top speed is 100 and acceleration 2. Some tests
 * let the event thread run its own frames. Others set counters or objects and run exactly one
 * Update_Game through tick, so the check sees that frame's result. Together they cover the start
 * lights, braking, a scripted bend, steering limits, lap counting, pause, obstacles, the boost and
 * sumo hits.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest extends GameTest
{
    @Test
    public void lightsThenSpeedBrakesSteeringAndTheScriptedBend() throws Exception
    {
        launchIn(2);
        openMenu(0);
        press(OK);
        press(OK);
        until(() -> gs._mainState == GameScreen.S_GAME && gs._gameState == GameScreen.G_INTRO);
        calm();
        // Speed stays 0 through the lights, and the start counter has reached 30 when play begins.
        assertEquals(0, gs._speed);
        until(() -> gs._gameState == GameScreen.G_PLAYING);
        assertEquals(30, gs._cptStart);

        // Speed rises to kart 0's top of 100 and holds there; a held DOWN brakes below it.
        until(() -> gs._speed == 100);
        frames(3);
        assertEquals(100, gs._speed);
        keyDown(DOWN);
        assertTrue(gs._speed < 100);
        keyUp(DOWN);

        onGame(() ->
        {
            // These values put the race counter just before its scripted point. The next frames
            // then open road segment 1 with a bend of curve 3 and length 50.
            gs._cptRoad = 0;
            gs._cptRace = 69;
        });
        until(() -> gs._curvX == 3);
        assertEquals(1, gs._cptRoad);
        assertEquals(50, gs._bendLength);

        // Holding LEFT pans the road to LEFT_LIM, where the kart sits at x 16 on frame 0; '6'
        // steers right to RIGHT_LIM, x 111, frame 6.
        keyDown(LEFT);
        until(() -> gs._roadX == GameScreen.LEFT_LIM);
        frames(2);
        assertEquals(16, gs._X);
        assertEquals(0, gs._anim);
        keyUp(LEFT);
        keyDown('6');
        until(() -> gs._roadX == GameScreen.RIGHT_LIM);
        frames(2);
        assertEquals(111, gs._X);
        assertEquals(6, gs._anim);
        keyUp('6');
    }

    @Test
    public void finishLineCountsLapsAndTheRaceEndsAfterLapThree() throws Exception
    {
        launchIn(2);
        race(0, 0);
        // The first crossing, right after the start, counts lap 1 and kills the finish object.
        until(() -> gs._lap == 1 && gs._finish._state == GameScreen.O_DEAD);
        for (int lap = 2; lap <= 4; lap++)
        {
            int next = lap;
            onGame(() ->
            {
                // These counters bring the finish line on the next frames; each crossing adds a
                // lap and resets the road counter to 0.
                gs._cptRoad = 7;
                gs._cptRace = 600;
            });
            until(() -> gs._lap == next && gs._finish._state == GameScreen.O_DEAD);
            assertEquals(0, gs._cptRoad);
        }
        // The crossing for lap 4 starts the finish countdown, and the race then ends in G_END with
        // a score of 1000 minus the time.
        assertTrue(gs._cptFinish > 0);
        until(() -> gs._gameState == GameScreen.G_END);
        assertEquals(1000 - gs._time, gs._score);
    }

    @Test
    public void softKeyPausesContinueResumesQuitLeaves() throws Exception
    {
        launchIn(2);
        race(0, 0);
        // SOFT1 pauses with the cursor on Continue (0), and the speed stays the same across five
        // frames.
        press(SOFT1);
        assertEquals(GameScreen.G_PAUSE, gs._gameState);
        assertEquals(0, gs._curs);
        int speed = gs._speed;
        frames(5);
        assertEquals(speed, gs._speed);
        press(OK);
        assertEquals(GameScreen.G_PLAYING, gs._gameState);
        // SOFT2 pauses too; cursor 1 with OK quits to the main menu.
        press(SOFT2);
        assertEquals(GameScreen.G_PAUSE, gs._gameState);
        press(DOWN);
        assertEquals(1, gs._curs);
        press(OK);
        until(() -> gs._mainState == GameScreen.S_MENU);
        assertEquals(GameScreen.M_MAIN, gs._menuState);
    }

    @Test
    public void obstacleStopsTheKartAndBonusGivesABoostThatFiveSpends() throws Exception
    {
        launchIn(2);
        race(0, 0);
        // Kind 0 stops the kart: the object dies, speed falls to the acceleration, 2, and the
        // shake counter starts.
        tick(() -> place(0), () ->
        {
            assertEquals(GameScreen.O_DEAD, gs._obj._state);
            assertEquals(gs._acc, gs._speed);
            assertTrue(gs._cptShake > 0);
        });
        // Kind 2 is a bonus: one boost is stored and speed stays at 100.
        tick(() -> place(2), () ->
        {
            assertEquals(GameScreen.O_DEAD, gs._obj._state);
            assertEquals(1, gs._boost);
            assertEquals(100, gs._speed);
        });

        onGame(() ->
        {
            gs._speed = 100;
            // '5' spends the boost: over its 50 frames speed peaks at 140, and acceleration is
            // back to 2 at the end. The cap of 100 frames only ends the loop if the boost never
            // runs out.
            gs.keyPressed('5');
            int top = 0;
            int frames = 0;
            do
            {
                play();
                top = Math.max(top, gs._speed);
                frames++;
            }
            while (gs._cptBoost > 0 && frames < 100);
            gs.keyReleased('5');
            assertEquals(0, gs._boost);
            assertEquals(140, top);
            assertEquals(50, frames);
            assertEquals(2, gs._acc);
        });
        until(() -> gs._speed == 100);
    }

    /** An obstacle of the given kind that this frame's move brings onto the kart, at x 44. */
    void place(int kind)
    {
        // Speed, road x and row are chosen together; changing any one moves the obstacle off the
        // kart in this frame.
        gs._speed = 100;
        gs._roadX = -40;
        gs._obj._state = GameScreen.O_MOVE;
        gs._obj._nb = (byte) kind;
        gs._obj._posY = 30;
    }

    @Test
    public void passingASumoGainsAPlaceAndOneFallingBackIsDropped() throws Exception
    {
        launchIn(2);
        race(0, 0);
        until(() -> gs._speed == 100);
        // At speed 100 a sumo at row 40 is passed, and the place gained leaves the position at 6.
        onGame(() -> sumo(40));
        until(() -> gs._sumo._state == GameScreen.O_DEAD);
        assertEquals(6, gs._position);

        tick(() ->
        {
            // A sumo at row 2 while the kart runs at 50 falls behind. It is removed, the sumo
            // counter resets to 15 and the position stays 6.
            sumo(2);
            gs._speed = 50;
            gs._sec = System.currentTimeMillis();
        }, () ->
        {
            assertEquals(GameScreen.O_DEAD, gs._sumo._state);
            assertEquals(15, gs._cptSumo);
            assertEquals(6, gs._position);
        });
    }

    @Test
    public void sumoHitFromBehindOrFromTheSide() throws Exception
    {
        launchIn(2);
        race(0, 0);
        tick(() ->
        {
            // Row 30 at speed 80 is a hit from behind: the sumo is pushed to row 25 and speed
            // drops to 30 plus one acceleration step.
            sumo(30);
            gs._speed = 80;
        }, () ->
        {
            assertEquals(25, gs._sumo._posY);
            assertEquals(30 + gs._acc, gs._speed);
        });

        // Row 35 is a side hit. With the road at 0 the kart goes to x 74 and the sumo to 32; at
        // -48, to 30 and 52. Either way speed drops to 60 plus one acceleration step.
        int[] roadX = {0, -48};
        int[] kartX = {74, 30};
        int[] sumoX = {32, 52};
        for (int i = 0; i < 2; i++)
        {
            int side = i;
            tick(() ->
            {
                sumo(35);
                gs._speed = 80;
                gs._roadX = roadX[side];
            }, () ->
            {
                assertEquals(60 + gs._acc, gs._speed);
                assertEquals(kartX[side], gs._X);
                assertEquals(sumoX[side], gs._sumo._posX);
            });
        }
    }

    /** A moving sumo at the given row: from row 23 on it runs at 80, as the tests' karts do. */
    void sumo(int row)
    {
        gs._sumo._state = GameScreen.O_MOVE;
        gs._sumo._speedMax = 95;
        gs._sumo._posY = row;
    }
}
