/*
 * In sector 1, presses 8 to turn the player to facing 3 and walk down, then -4 and 6 to walk
 * right. Firing with 5 then costs 10 of weapon 1's 100 rounds while the other three units keep
 * field 0 above zero.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
    @Test
    public void thePlayerTurnsWalksPicksUpAWeaponAndFires() throws Exception {
        final ZombieDefenseCanvas engine = Game.startSector();
        final int[][] units = engine.unitState;
        Game.keys(56);
        // One press of 8 moves y to 2; four presses in total move it to 5.
        assertEquals(2, units[2][0]);
        assertEquals(3, units[9][0]);
        Game.keys(56, 56, 56);
        assertEquals(5, units[2][0]);
        Game.keys(-4, 54);
        // x 3, row 5 holds weapon 1, which is picked up on arrival.
        assertEquals(3, units[1][0]);
        assertEquals(1, engine.selectedWeapon);
        assertEquals(100, engine.slotData[1][1]);
        Game.keys(53);
        assertEquals(90, engine.slotData[1][1]);
        assertTrue(units[0][1] > 0 && units[0][2] > 0 && units[0][3] > 0);
    }
}
