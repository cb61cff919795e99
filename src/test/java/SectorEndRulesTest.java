/*
 * Calls checkSectorEnd directly on fresh canvases built by startLevel for chosen sectors. It
 * checks winning by clearing, losing by a dead player, no end while the player's field 0 is 3, and
 * the exit tile's extra step. It also checks completion of the last sector with its reset to slot
 * 1 and its save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SectorEndRulesTest
{
    @BeforeClass
    public static void start() throws Exception {
        Game.start(false);
    }

    /** Sector slot with its zombies gone, checked once the check's delay is over. */
    private static ZombieDefenseCanvas cleared(final int slot) throws Exception {
        final ZombieDefenseCanvas canvas = Game.sector(slot);
        // Unit 0 is the player, so only units 1 to unitSlots - 1 are zeroed.
        for (int unit = 1; unit < canvas.unitSlots; unit++) {
            canvas.unitState[0][unit] = 0;
        }
        return canvas;
    }

    /**
     * Zeroes sectorCheckTime before every call, which is what lets the delay named above count as
     * over.
     */
    private static void check(final ZombieDefenseCanvas canvas) throws Exception {
        canvas.sectorCheckTime = 0;
        Game.call(canvas, "checkSectorEnd");
    }

    @Test
    public void noZombieLeftWinsAndMovesOnToTheNextSector() throws Exception {
        // Clearing sector 3 shows a won message and waits for the next sector; slot and
        // unlockedSlot both move on to 4.
        final ZombieDefenseCanvas canvas = cleared(3);
        check(canvas);
        assertTrue(canvas.showingMessage && canvas.sectorWon && canvas.waitingNextSector);
        assertEquals(4, SaveStorage.slot);
        assertEquals(4, SaveStorage.unlockedSlot);
    }

    @Test
    public void aDeadPlayerLosesAndKeepsTheSector() throws Exception {
        final ZombieDefenseCanvas canvas = Game.sector(3);
        // Field 0 of the player at 0 ends the sector with a message that is not a win, and the
        // slot stays at 3.
        canvas.unitState[0][0] = 0;
        check(canvas);
        assertTrue(canvas.showingMessage);
        assertFalse(canvas.sectorWon);
        assertEquals(3, SaveStorage.slot);
    }

    @Test
    public void anInfectedSurvivorDoesNotEndTheSector() throws Exception {
        final ZombieDefenseCanvas canvas = cleared(3);
        // With field 0 at 3 and no zombies left, no message appears.
        canvas.unitState[0][0] = 3;
        check(canvas);
        assertFalse(canvas.showingMessage);
    }

    @Test
    public void withAnExitTileTheSurvivorHasToStandOnIt() throws Exception {
        final ZombieDefenseCanvas canvas = cleared(2);
        // Sector 2 has an exit tile 39 at (4, 20): clearing only sets seekingExit, and the next
        // check with the player on that cell wins.
        check(canvas);
        assertFalse(canvas.showingMessage);
        assertTrue(canvas.seekingExit);
        assertEquals(39, canvas.overlayMap[4][20]);
        canvas.unitState[1][0] = 4;
        canvas.unitState[2][0] = 20;
        check(canvas);
        assertTrue(canvas.showingMessage && canvas.sectorWon);
    }

    @Test
    public void theLastSectorCompletesTheGameAndStartsOverFromSectorOne() throws Exception {
        // unlockedSlot is raised first; after the check, record byte 0 holds maxSector and byte 5
        // holds 1, with slot back at 1.
        SaveStorage.unlockedSlot = ZombieDefenseCanvas.maxSector;
        final ZombieDefenseCanvas canvas = cleared(ZombieDefenseCanvas.maxSector);
        check(canvas);
        assertTrue(canvas.gameComplete);
        assertFalse(canvas.waitingNextSector);
        assertEquals(1, SaveStorage.slot);
        assertEquals(ZombieDefenseCanvas.maxSector, Game.record()[0]);
        assertEquals(1, Game.record()[5]);
    }
}
