/*
 * Exercises damage, chasing, curing and kills on the canvas that SectorOne provides. Game.call
 * invokes each canvas method by name. Results are read back from rows of unitState and from
 * unitCounts, overlayMap and occupancyMap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UnitsTest extends SectorOne
{
    @Test
    public void aBiteTakesHealthByZombieKind() throws Exception {
        // health aliases row 10 of unitState, so it sees each write made by applyDamage. From the
        // starting 100, kinds 3, 4 and 2 take 10, 2 and 1.
        final int[] health = canvas.unitState[10];
        Game.call(canvas, "applyDamage", 3, 0);
        assertEquals(90, health[0]);
        Game.call(canvas, "applyDamage", 4, 0);
        assertEquals(88, health[0]);
        Game.call(canvas, "applyDamage", 2, 0);
        assertEquals(87, health[0]);
    }

    @Test
    public void aZombieNextToThePlayerChasesAndBites() throws Exception {
        canvas.unitState[1][2] = 2;
        canvas.unitState[2][2] = 4;
        // The loop ends at the first loss of health or after 200 frames. The assertions then need
        // a loss that is a whole multiple of 10.
        for (int frame = 0; frame < 200 && canvas.unitState[10][0] == 100; frame++) {
            Game.call(canvas, "moveEnemy", 2);
            Game.call(canvas, "advanceMove", 2);
        }
        assertEquals(0, (100 - canvas.unitState[10][0]) % 10);
        assertTrue(canvas.unitState[10][0] < 100);
    }

    @Test
    public void aBittenPlayerTurnsUnlessTheHealthPackCuresIt() throws Exception {
        final int[][] units = canvas.unitState;
        units[10][0] = 2;
        // With health at 2, a kind 4 bite is expected to set row 0 to 4, put health back at 100
        // and set row 8 to 1.
        Game.call(canvas, "applyDamage", 4, 0);
        assertEquals(4, units[0][0]);
        assertEquals(100, units[10][0]);
        assertEquals(1, units[8][0]);
        // one step right, onto the health pack
        units[1][0] = 3;
        units[9][0] = 1;
        Game.call(canvas, "moveUnit", 0, false, true, false, false);
        assertEquals(1, units[0][0]);
        assertEquals(0, canvas.overlayMap[4][2]);
        units[10][0] = 1;
        Game.call(canvas, "applyDamage", 3, 0);
        // Moving lastHitTime 20 seconds into the past before runFrame is what lets row 8 reach the
        // expected 2.
        canvas.lastHitTime = System.currentTimeMillis() - 20000;
        Game.call(canvas, "runFrame");
        assertEquals(2, units[8][0]);
    }

    @Test
    public void aKilledZombieIsCountedAndLeavesItsCorpse() throws Exception {
        // 200 damage to unit 3 is expected to clear its row 0 entry and count it once in
        // unitCounts[3]. It should also put 4 in overlay cell (12,21) and zero that occupancy
        // cell.
        Game.call(canvas, "damageUnit", 3, 200, 0);
        assertEquals(0, canvas.unitState[0][3]);
        assertEquals(1, canvas.unitCounts[3]);
        assertEquals(4, canvas.overlayMap[12][21]);
        assertEquals(0, canvas.occupancyMap[12][21]);
    }
}
