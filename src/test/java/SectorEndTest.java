/*
 * Plays through sector 1's end: with the game paused by #, the three zombies are killed through
 * damageUnit, and resuming shows a win. The win counts three kills, one per unit counter, and
 * moves to slot 2. Sector 2 is then won by walking and shooting with its zombies frozen, which
 * leads on to sector 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SectorEndTest
{
    @Test
    public void aClearedSectorCountsItsKillsAndFiveLeadsToTheNextWhichIsWonByPlay() throws Exception {
        final ZombieDefenseCanvas engine = Game.startSector();
        Game.keys(35);
        // 200 damage per call is enough to take each zombie's field 0 to 0, which the kill counts
        // below confirm.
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
        assertTrue(engine.hasExitTile);
        // Sector 2 by play, its zombies standing still: down the first column over both weapons,
        // a zombie shot along row 11 and one along row 8, then the walk to the exit at (4, 20).
        ZombieDefenseCanvas.freezeEnemies = true;
        // Ten presses of 8 pass over both weapons in the first column, leaving weapon 2 in hand.
        walk(56, 10);
        assertEquals(2, engine.selectedWeapon);
        walk(54, 7);
        shoot(engine, 2);
        walk(54, 6);
        walk(50, 4);
        walk(54, 1);
        shoot(engine, 1);
        walk(56, 13);
        walk(52, 11);
        Game.waitFor("sector 2 won", 10000, () -> engine.messageReady && engine.sectorWon);
        assertEquals(3, SaveStorage.slot);
        Game.keys(53);
        Game.waitFor("sector 3", 10000, () -> engine.tickActive && !engine.showingMessage);
    }

    /**
     * One Game.keys call per press, so each step is waited out before the next.
     */
    private static void walk(final int key, final int presses) throws Exception {
        for (int press = 0; press < presses; press++) {
            Game.keys(key);
        }
    }

    /**
     * Fires up to five times, half a second apart, stopping early once the target's field 0
     * reaches 0, and fails if it never does.
     */
    private static void shoot(final ZombieDefenseCanvas engine, final int unit) throws Exception {
        for (int shot = 0; shot < 5 && engine.unitState[0][unit] > 0; shot++) {
            Game.keys(53);
            Thread.sleep(500);
        }
        assertEquals(0, engine.unitState[0][unit]);
    }
}
