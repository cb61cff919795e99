import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest
{
    @Test
    public void hashOpensTheMenuWhereSoundTogglesAndResumeCloses() throws Exception {
        final ZombieDefenseCanvas engine = Game.startSector();
        // Weapon 6 owned, with 120 rounds and in hand, so 5 fires its charge.
        engine.slotData[0][6] = 1;
        engine.slotData[1][6] = 120;
        engine.selectedWeapon = 6;
        // a frame of play first, whose effect pass the charge's timer counts from
        Thread.sleep(300);
        Game.keys(53, 35);
        assertTrue(engine.menuOpen);
        assertFalse(engine.tickActive);
        // the charge's 5 s do not run out while the menu is open
        Thread.sleep(5500);
        Game.keys(56);
        assertEquals(1, engine.menuSelection);
        // 5 on entry 1 turns the sound off.
        Game.keys(53);
        assertFalse(SaveStorage.soundOn);
        // 2 goes back up to resume, and 5 closes the menu.
        Game.keys(50, 53);
        assertFalse(engine.menuOpen);
        Thread.sleep(300);
        // The charge is still running after the pause.
        assertEquals(7, engine.effectState[0][0]);
        assertTrue(engine.effectState[13][0] > 0);
        // -7, the right soft key, opens the menu too.
        Game.keys(-7);
        assertTrue(engine.menuOpen);
    }
}
