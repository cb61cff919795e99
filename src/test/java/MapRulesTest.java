import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MapRulesTest extends SectorOne
{
    private boolean blocked(final int fromX, final int fromY, final int toX, final int toY) throws Exception {
        return (Boolean) Game.call(canvas, "canMoveTo", toX, toY, fromX, fromY);
    }

    @Test
    public void raisedFloorIsReachedAndLeftOnlyByItsRampAndWaterBlocks() throws Exception {
        // Sector 1: raised floor 41 at x 4..6, y 15..17 with its ramp at (3, 16); water at (15, 14).
        assertTrue(blocked(4, 14, 4, 15));
        assertFalse(blocked(2, 16, 3, 16));
        assertFalse(blocked(3, 16, 4, 16));
        assertFalse(blocked(4, 16, 5, 16));
        assertTrue(blocked(4, 15, 4, 14));
        assertFalse(blocked(4, 16, 3, 16));
        assertTrue(blocked(14, 14, 15, 14));
        assertFalse(blocked(14, 14, 14, 13));
    }

    @Test
    public void aWallStopsThePlayer() throws Exception {
        final int[][] units = canvas.unitState;
        units[1][0] = 8;
        units[2][0] = 16;
        units[9][0] = 3;
        assertFalse((Boolean) Game.call(canvas, "canMoveTo", 0, false, false, false, true));
        assertEquals(16, units[2][0]);
        assertEquals(3, units[9][0]);
    }

    @Test
    public void aSwitchOpensAndClosesItsGateButNotOnAUnit() throws Exception {
        final byte[][] blocking = canvas.occupancyMap;
        assertEquals(77, blocking[16][9]);
        canvas.lastSoundTime = 0;
        Game.call(canvas, "triggerTile", 15, 7, true);
        assertEquals(0, blocking[16][9]);
        assertEquals(69, blocking[15][7]);
        assertEquals(69, canvas.overlayMap[15][7]);
        blocking[16][9] = 2;
        canvas.lastSoundTime = 0;
        Game.call(canvas, "triggerTile", 15, 7, true);
        assertEquals(2, blocking[16][9]);
        assertEquals(69, blocking[15][7]);
        blocking[16][9] = 0;
        canvas.lastSoundTime = 0;
        Game.call(canvas, "triggerTile", 15, 7, true);
        assertEquals(77, blocking[16][9]);
        assertEquals(68, canvas.overlayMap[15][7]);
    }
}
