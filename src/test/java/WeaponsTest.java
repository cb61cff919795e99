/*
 * Tests weapon selection, ammo spending and area damage on the SectorOne canvas. load sets
 * slotData row 0 to 1 for a weapon and stores its ammo in row 1. zeroKey feeds key code 48 through
 * handleInput and returns the selection that results. The shots' effects are read back from
 * effectState, effectUntil, occupancyMap and overlayMap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WeaponsTest extends SectorOne
{
    private void load(final int weapon, final int ammo) {
        canvas.slotData[0][weapon] = 1;
        canvas.slotData[1][weapon] = (byte) ammo;
    }

    private int zeroKey() throws Exception {
        canvas.keyCode = 48;
        Game.call(canvas, "handleInput");
        return canvas.selectedWeapon;
    }

    @Test
    public void zeroTakesTheNextLoadedWeaponDownwardsAndWraps() throws Exception {
        // With no weapon loaded, the key leaves the selection at 0.
        assertEquals(0, zeroKey());
        load(1, 50);
        load(3, 50);
        load(4, 0);
        load(5, 50);
        canvas.selectedWeapon = 5;
        // From 5 the key skips weapon 4, whose ammo is 0, and reaches 3. It then goes to 1 and
        // wraps back to 5.
        assertEquals(3, zeroKey());
        assertEquals(1, zeroKey());
        assertEquals(5, zeroKey());
    }

    @Test
    public void eachWeaponSpendsItsAmmoAndFiresItsEffect() throws Exception {
        // cost[w - 1] is the ammo weapon w should spend on one spawnEffect call. For example,
        // weapon 3 goes from 100 to 85.
        final int[] cost = { 10, 3, 15, 10, 100, 100 };
        for (int weapon = 1; weapon <= 6; weapon++) {
            load(weapon, 100);
            canvas.selectedWeapon = (byte) weapon;
            Game.call(canvas, "spawnEffect", 0);
            assertEquals(100 - cost[weapon - 1], canvas.slotData[1][weapon]);
        }
        // the effects of weapons 1..4 and 6 fly in the player's facing; 5 acts on the area
        assertEquals(2, canvas.effectState[0][0]);
        assertEquals(5, canvas.effectState[0][3]);
        assertEquals(7, canvas.effectState[0][4]);
        assertEquals(0, canvas.effectState[5][4]);
        assertEquals(canvas.chargeTime, canvas.effectState[13][4]);
        // effectUntil must still lie in the future right after the loop.
        assertTrue(canvas.effectUntil > System.currentTimeMillis());
        // weapon 6 emptied falls back to the next loaded one below it
        assertEquals(4, canvas.selectedWeapon);
    }

    @Test
    public void objectsBreakInStagesAndBarrelsExplode() throws Exception {
        final byte[][] blocking = canvas.occupancyMap;
        // Two hits of 50 on cell (8,11) step its occupancy value to 66 and then 67. One point on
        // (4,11) clears that cell and sets its overlay to 40. It is also expected to store 8 in
        // effectState[0][2].
        Game.call(canvas, "damageArea", 8, 11, 50, 0);
        assertEquals(66, blocking[8][11]);
        Game.call(canvas, "damageArea", 8, 11, 50, 0);
        assertEquals(67, blocking[8][11]);
        Game.call(canvas, "damageArea", 4, 11, 1, 0);
        assertEquals(0, blocking[4][11]);
        assertEquals(40, canvas.overlayMap[4][11]);
        assertEquals(8, canvas.effectState[0][2]);
    }
}
