/*
 * Kills the three zombies of the last sector from within the paused in-game menu and resumes play.
 * After the completion caption, 5 returns to the main menu with item 1 selected. Choosing that
 * item builds a new unitState for sector 1, and record byte 5 is 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameCompleteTest
{
    @Test
    public void afterTheLastSectorTheMainMenuContinuesInAFreshSectorOne() throws Exception {
        final ZombieDefenseCanvas engine = Game.startSector();
        // Setting the slot to maxSector before the kills makes this clearance the last sector's.
        SaveStorage.slot = ZombieDefenseCanvas.maxSector;
        Game.keys(35);
        for (int unit = 1; unit <= 3; unit++) {
            Game.call(engine, "damageUnit", unit, 200, 0);
        }
        Game.keys(53);
        Game.waitFor("the caption", 10000, () -> engine.messageReady && engine.gameComplete);
        engine.keyPressed(53);
        engine.keyReleased(53);
        Game.waitFor("the main menu", 10000, () -> ZombieDefenseCanvas.inMenu && engine.menuScreen.running);
        assertEquals(1, engine.menuScreen.selectedIndex);
        // Keeping the old array lets the wait below tell the rebuilt sector apart from the
        // finished one by reference.
        final int[][] before = engine.unitState;
        Game.menuKeys(53);
        Game.waitFor("sector 1 in play", 10000, () -> engine.unitState != before && engine.tickActive);
        assertEquals(1, SaveStorage.slot);
        assertEquals(1, Game.record()[5]);
        Game.keys(54, 54);
        assertEquals(3, engine.unitState[1][0]);
    }
}
