/*
 * Turns sound off in Options, then starts sector 1. Firing there creates no tracks. Sound is
 * switched back on through the in-game menu, and the next shot starts track 1 but not track 5.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest
{
    @Test
    public void effectsGoThroughMusicTrackOnlyWhileSoundIsOn() throws Exception {
        final ZombieDefenseCanvas engine = Game.start(false);
        // 6, 6, 5 opens Options and 5 toggles sound off; no tracks array exists yet.
        Game.menuKeys(54, 54, 53, 53);
        assertNull(ZombieDefenseCanvas.tracks);
        // 4 wraps to the fourth item to go back, then 4, 4 and 5 reach NEW GAME, and a final 5
        // confirms it.
        Game.menuKeys(52, 53, 52, 52, 53, 53);
        while (ZombieDefenseCanvas.inMenu) {
            Game.menuKeys(53);
        }
        Game.waitFor("sector 1", 10000, () -> engine.tickActive);
        // Four steps down and two right reach weapon 1, and 5 fires it, spending ammo without
        // sound.
        Game.keys(56, 56, 56, 56, 54, 54, 53);
        assertTrue(engine.slotData[1][1] < 100);
        assertNull(ZombieDefenseCanvas.tracks);
        // # opens the menu, 8 and 5 turn sound on, 2 and 5 resume, and the last 5 fires again.
        Game.keys(35, 56, 53, 50, 53, 53);
        assertTrue(Game.played(1));
        assertFalse(Game.played(5));
    }
}
