import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest
{
    @Test
    public void splashesLeadToTheMainMenuWithItsMusic() throws Exception {
        final long started = System.currentTimeMillis();
        final ZombieDefenseCanvas engine = Game.start(true);
        // lp, lz and or_f are each shown for 2.5, 4 and 3 seconds; a splash that fails to load
        // quits the program instead.
        assertTrue(System.currentTimeMillis() - started >= 9000);
        assertNotNull(MainMidlet.instance);
        // Cleared once the splashes are done.
        assertFalse(MenuScreen.loading);
        assertTrue(engine.menuScreen.selectedIndex == 0);
        // The menu music is already playing.
        assertTrue(Game.played(ZombieDefenseCanvas.musicTrack));
    }
}
