import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SectorEndTest
{
    @Test
    public void aClearedSectorCountsItsKillsAndFiveLeadsToTheNext() throws Exception {
        final ZombieDefenseCanvas engine = Game.startSector();
        Game.keys(35);
        for (int unit = 1; unit <= 3; unit++) {
            Game.call(engine, "damageUnit", unit, 200, 0);
        }
        Game.keys(53);
        Game.waitFor("the sector's end", 10000, () -> engine.messageReady);
        assertTrue(engine.sectorWon);
        assertEquals(3, ZombieDefenseCanvas.zombieKills);
        assertEquals(1, engine.unitCounts[1]);
        assertEquals(1, engine.unitCounts[2]);
        assertEquals(1, engine.unitCounts[3]);
        assertEquals(2, SaveStorage.slot);
        Game.keys(53);
        Game.waitFor("sector 2", 10000, () -> engine.tickActive && !engine.showingMessage);
        assertTrue(engine.hasBoss);
    }
}
