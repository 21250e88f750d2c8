/*
 * Samples the live screen's image slots from a watcher thread. Meanwhile the test unlocks all five
 * levels, races each one with the karts in turn, then forces a win. It checks that 42 distinct
 * images were seen and that each one's last sampled flag says loaded.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

public class ImagesTest extends GameTest
{
    @Test
    public void theFlowThroughMenusAndEveryTrackFindsEveryImage() throws Exception
    {
        Map<String, Boolean> loaded = new ConcurrentHashMap<String, Boolean>();
        boolean[] stop = watch(screen ->
        {
            // The watcher walks a snapshot of the slots off the event thread; a later sample
            // overwrites a name's earlier flag.
            Image2[] images = screen._img.clone();
            for (Image2 image : images)
            {
                if (image != null)
                {
                    loaded.put(image.name, image.loaded);
                }
            }
            Image2 splash = screen._media;
            if (splash != null)
            {
                loaded.put(splash.name, splash.loaded);
            }
        });
        launchIn(2);
        // A zero lock byte means unlocked, so this opens every level.
        onGame(() -> gs._locked = new byte[5]);
        for (int level = 0; level < 5; level++)
        {
            race(level, level % 3);
            quitRace();
        }
        race(0, 0);
        onGame(() ->
        {
            // First place and a started finish countdown lead to G_WIN; the two frames let the
            // watcher see its images.
            gs._position = 0;
            gs._cptFinish = 15;
        });
        until(() -> gs._gameState == GameScreen.G_WIN);
        frames(2);
        stop[0] = true;
        assertEquals(42, loaded.size());
        for (Map.Entry<String, Boolean> image : loaded.entrySet())
        {
            assertTrue(image.getKey(), image.getValue());
        }
    }
}
