/*
 * Checks item pickup on a fresh sector 1 by calling collectItem at map cells. The checks read
 * overlay tiles, slotData rows 0 and 1, selectedWeapon and unitState field 10.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemsTest extends SectorOne
{
    private void collect(final int x, final int y) throws Exception {
        Game.call(canvas, "collectItem", x, y);
    }

    @Test
    public void aHealthPackIsTakenOnlyBelowFullHealthAndCapsAtAHundred() throws Exception {
        // With field 10 at its starting value the pack stays on the map as tile 108; at 90 it
        // brings the field to 100 and clears the tile.
        collect(4, 2);
        assertEquals(108, canvas.overlayMap[4][2]);
        canvas.unitState[10][0] = 90;
        collect(4, 2);
        assertEquals(100, canvas.unitState[10][0]);
        assertEquals(0, canvas.overlayMap[4][2]);
    }

    @Test
    public void weaponsThenTheirAmmoAreTakenAndOnlyABetterWeaponIntoHand() throws Exception {
        // Sector 1 lays weapon n at x = 2n + 1 and its ammo beside it, on row 5.
        collect(8, 5);
        // By the layout above, x 8 is the ammo of weapon 3, which the player does not hold, so its
        // slot stays 0 and tile 114 remains.
        assertEquals(0, canvas.slotData[0][3]);
        assertEquals(114, canvas.overlayMap[8][5]);
        collect(5, 5);
        assertEquals(2, canvas.selectedWeapon);
        assertEquals(100, canvas.slotData[1][2]);
        // Weapon 1 at x 3 is picked up without replacing weapon 2 in hand.
        collect(3, 5);
        assertEquals(2, canvas.selectedWeapon);
        canvas.slotData[1][2] = 40;
        // The ammo at x 6 belongs to weapon 2 and brings its count from 40 back to 100, clearing
        // the tile.
        collect(6, 5);
        assertEquals(100, canvas.slotData[1][2]);
        assertEquals(0, canvas.overlayMap[6][5]);
    }
}
