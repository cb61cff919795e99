import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest
{
    @Test
    public void hashOpensTheMenuWhereSoundTogglesAndResumeCloses() throws Exception {
        final ZombieDefenseCanvas engine = Game.startSector();
        Game.keys(35);
        assertTrue(engine.menuOpen);
        assertFalse(engine.tickActive);
        Game.keys(56);
        assertEquals(1, engine.menuSelection);
        Game.keys(53);
        assertFalse(SaveStorage.musicOn);
        Game.keys(50, 53);
        assertFalse(engine.menuOpen);
        Game.keys(-7);
        assertTrue(engine.menuOpen);
    }
}
