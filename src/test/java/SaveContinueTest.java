import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveContinueTest
{
    @Test
    public void aSavedSectorIsRebuiltByContinueAfterAStart() throws Exception {
        final ZombieDefenseCanvas engine = Game.startSector();
        // Frozen zombies keep the saved and restored states still.
        ZombieDefenseCanvas.freezeEnemies = true;
        // Two steps down, then #, two downs and 5 save: bytes 8 and 9 of the record read 1.
        Game.keys(56, 56, 35, 56, 56, 53);
        assertEquals(1, Game.record()[8]);
        assertEquals(1, Game.record()[9]);
        Game.keys(56);
        final int[][] left = new int[12][];
        for (int field = 0; field < 12; field++) {
            left[field] = engine.unitState[field].clone();
        }
        Game.keys(35, 56, 56, 53);
        assertTrue(ZombieDefenseCanvas.inMenu);
        // A new start: nothing in memory, the main menu reads the record again.
        SaveStorage.stateBuffer = new byte[SaveStorage.bufferSize];
        SaveStorage.sectorSaved = 0;
        SaveStorage.savedSlot = 0;
        SaveStorage.loadState();
        // Right then left redraws the menu with the loaded progress and ends on CONTINUE.
        Game.menuKeys(54, 52);
        assertEquals(1, engine.menuScreen.selectedIndex);
        Game.menuKeys(53);
        Game.waitFor("the saved sector", 10000, () -> engine.tickActive);
        // y 4 is three steps down from 1, so the state comes from the save made on leaving, not
        // the earlier one.
        assertEquals(4, engine.unitState[2][0]);
        // All but the walk frame (field 5), which drops back to standing once no key is held.
        for (int field = 0; field < 12; field++) {
            for (int unit = 0; unit < 4 && field != 5; unit++) {
                assertEquals(left[field][unit], engine.unitState[field][unit]);
            }
        }
    }
}
