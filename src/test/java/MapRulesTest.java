/*
 * Tests movement rules on sector 1, and for sectors 2 to maxSector tests that items and the exit
 * are reachable. The rules checked are height changes, water, walls and a switch with its gate.
 * blocked wraps heightBlocks for single steps. reach floods the map from the player's start with
 * that check and with occupancyMap. The tiles reached are then matched against weapon, ammo and
 * exit tile values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;

import org.junit.Test;

public class MapRulesTest extends SectorOne
{
    /**
     * heightBlocks takes the destination before the origin, so the arguments are swapped here to
     * read from-then-to.
     */
    private boolean blocked(final int fromX, final int fromY, final int toX, final int toY) throws Exception {
        return (Boolean) Game.call(canvas, "heightBlocks", toX, toY, fromX, fromY);
    }

    @Test
    public void raisedFloorIsReachedAndLeftOnlyByItsRampAndWaterBlocks() throws Exception {
        // Sector 1: raised floor 41 at x 4..6, y 15..17 with its ramp at (3, 16); water at (15, 14).
        assertTrue(blocked(4, 14, 4, 15));
        // From (2, 16) onto the ramp, from the ramp onto the floor at (4, 16) and along the floor
        // are open, while entering the floor at (4, 15) from (4, 14) is blocked.
        assertFalse(blocked(2, 16, 3, 16));
        assertFalse(blocked(3, 16, 4, 16));
        assertFalse(blocked(4, 16, 5, 16));
        // Leaving the floor by its north edge is blocked; stepping back down onto the ramp is
        // open.
        assertTrue(blocked(4, 15, 4, 14));
        assertFalse(blocked(4, 16, 3, 16));
        // The step onto water at (15, 14) is blocked, while an ordinary step north from (14, 14)
        // is not.
        assertTrue(blocked(14, 14, 15, 14));
        assertFalse(blocked(14, 14, 14, 13));
    }

    /** The tiles the player can walk to from (startX, startY), past no object and up no height. */
    private boolean[][] reach(final int startX, final int startY) throws Exception {
        // Breadth-first search over four neighbours; the arrays take mapMaxX + 1 and mapMaxY + 1
        // because both maxima are valid coordinates.
        final boolean[][] reached = new boolean[canvas.mapMaxX + 1][canvas.mapMaxY + 1];
        final ArrayDeque<int[]> open = new ArrayDeque<>();
        reached[startX][startY] = true;
        open.add(new int[] { startX, startY });
        while (!open.isEmpty()) {
            final int[] at = open.poll();
            for (final int[] step : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
                final int x = at[0] + step[0];
                final int y = at[1] + step[1];
                // occupancyMap values up to unitSlots count as passable, so cells holding units do
                // not cut the search; larger values stop it.
                if (x >= 0 && y >= 0 && x <= canvas.mapMaxX && y <= canvas.mapMaxY && !reached[x][y]
                        && canvas.occupancyMap[x][y] <= canvas.unitSlots && !blocked(at[0], at[1], x, y)) {
                    reached[x][y] = true;
                    open.add(new int[] { x, y });
                }
            }
        }
        return reached;
    }

    @Test
    public void everySectorAfterTheFirstHoldsAWeaponWithItsAmmoAndItsExitWithinReach() throws Exception {
        for (int slot = 2; slot <= ZombieDefenseCanvas.maxSector; slot++) {
            // Each sector gets its own canvas built by startLevel, and canvas is replaced in the
            // field for the helpers.
            canvas = Game.sector(slot);
            final boolean[][] reached = reach(canvas.unitState[1][0], canvas.unitState[2][0]);
            // Tile 108 + n: odd n a weapon, n + 1 its ammo.
            final boolean[] items = new boolean[256];
            for (int x = 0; x <= canvas.mapMaxX; x++) {
                for (int y = 0; y <= canvas.mapMaxY; y++) {
                    // The & 0xff maps the signed tile byte into 0..255, so each overlay value
                    // marks its index once any tile holding it is reached.
                    items[canvas.overlayMap[x][y] & 0xff] |= reached[x][y];
                }
            }
            boolean armed = false;
            // Six weapons, tiles 109 to 119 in steps of 2; a sector passes if any one of them and
            // its ammo tile at the next value are both reached.
            for (int weapon = 109; weapon <= 119; weapon += 2) {
                armed |= items[weapon] && items[weapon + 1];
            }
            assertTrue("sector " + slot + " arms the player", armed);
            // A sector without an exit tile passes this check; one with an exit needs a reached
            // tile 39.
            assertTrue("sector " + slot + " lets the player reach its exit", items[39] || !canvas.hasExitTile);
        }
    }

    @Test
    public void aWallStopsThePlayer() throws Exception {
        final int[][] units = canvas.unitState;
        // Places the player at (8, 16) facing direction 3; moveUnit must report no move and leave
        // y and facing unchanged.
        units[1][0] = 8;
        units[2][0] = 16;
        units[9][0] = 3;
        assertFalse((Boolean) Game.call(canvas, "moveUnit", 0, false, false, false, true));
        assertEquals(16, units[2][0]);
        assertEquals(3, units[9][0]);
    }

    @Test
    public void aSwitchOpensAndClosesItsGateButNotOnAUnit() throws Exception {
        final byte[][] blocking = canvas.occupancyMap;
        // The gate cell starts as 77.
        assertEquals(77, blocking[16][9]);
        canvas.lastSwitchTime = 0;
        // The first trigger opens it to 0 and sets the switch to 69 in both maps.
        Game.call(canvas, "triggerTile", 15, 7, true);
        assertEquals(0, blocking[16][9]);
        assertEquals(69, blocking[15][7]);
        assertEquals(69, canvas.overlayMap[15][7]);
        // A value of 2 on the gate cell makes the next trigger leave both cells unchanged.
        blocking[16][9] = 2;
        canvas.lastSwitchTime = 0;
        Game.call(canvas, "triggerTile", 15, 7, true);
        assertEquals(2, blocking[16][9]);
        assertEquals(69, blocking[15][7]);
        blocking[16][9] = 0;
        canvas.lastSwitchTime = 0;
        // Once the cell is cleared, the trigger closes the gate back to 77 and the overlay switch
        // returns to 68.
        Game.call(canvas, "triggerTile", 15, 7, true);
        assertEquals(77, blocking[16][9]);
        assertEquals(68, canvas.overlayMap[15][7]);
    }
}
