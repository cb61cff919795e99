/*
 * Tests SaveStorage on its own: settings and progress fields survive a saveState followed by
 * loadState. A canvas's sector save is rebuilt by a fresh startLevel, including the switch-opened
 * gate. rleEncode and rleDecode are checked on a worked example.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SaveRulesTest
{
    @BeforeClass
    public static void start() throws Exception {
        Game.start(false);
    }

    @Test
    public void settingsAndProgressComeBackFromTheRecord() throws Exception {
        // Every value set here differs from the one set after the save, so each assertion below
        // can only pass if loadState read it back.
        SaveStorage.unlockedSlot = 7;
        SaveStorage.soundOn = false;
        SaveStorage.vibroOn = true;
        SaveStorage.lightOn = false;
        SaveStorage.slot = 5;
        ZombieDefenseCanvas.completionFlag = 1;
        ZombieDefenseCanvas.zombieKills = 300;
        SaveStorage.sectorSaved = 1;
        SaveStorage.savedSlot = 4;
        SaveStorage.saveState();
        SaveStorage.unlockedSlot = 1;
        SaveStorage.vibroOn = false;
        SaveStorage.soundOn = SaveStorage.lightOn = true;
        SaveStorage.slot = SaveStorage.sectorSaved = SaveStorage.savedSlot = ZombieDefenseCanvas.zombieKills = 0;
        ZombieDefenseCanvas.completionFlag = 0;
        SaveStorage.loadState();
        assertEquals(7, SaveStorage.unlockedSlot);
        assertFalse(SaveStorage.soundOn);
        assertTrue(SaveStorage.vibroOn);
        assertFalse(SaveStorage.lightOn);
        assertEquals(5, SaveStorage.slot);
        assertEquals(1, ZombieDefenseCanvas.completionFlag);
        assertEquals(300, ZombieDefenseCanvas.zombieKills);
        assertEquals(1, SaveStorage.sectorSaved);
        assertEquals(4, SaveStorage.savedSlot);
    }

    @Test
    public void aSectorSavedByTheCanvasIsRebuiltWithItsFloorAndGates() throws Exception {
        // Changes the player's x, field 10, two overlay tiles, the gate and weapon 1 before saving
        // through the canvas's own saveState.
        final ZombieDefenseCanvas saved = Game.sector(1);
        saved.unitState[1][0] = 3;
        saved.unitState[10][0] = 42;
        saved.overlayMap[4][2] = 0;
        saved.overlayMap[9][9] = 2;
        saved.lastSwitchTime = 0;
        Game.call(saved, "triggerTile", 15, 7, true);
        saved.selectedWeapon = 1;
        saved.slotData[0][1] = 109;
        saved.slotData[1][1] = 70;
        saved.saveState();
        // Game.sector sets the slot and runs startLevel again, which rebuilds the sector from the
        // state saved above.
        final ZombieDefenseCanvas rebuilt = Game.sector(1);
        for (int field = 0; field < 12; field++) {
            assertArrayEquals(saved.unitState[field], rebuilt.unitState[field]);
        }
        for (int x = 0; x <= saved.mapMaxX; x++) {
            assertArrayEquals(saved.overlayMap[x], rebuilt.overlayMap[x]);
        }
        // The opened gate and its switch come back in occupancyMap, not only in overlayMap.
        assertEquals(0, rebuilt.occupancyMap[16][9]);
        assertEquals(69, rebuilt.occupancyMap[15][7]);
        assertEquals(1, rebuilt.selectedWeapon);
        assertEquals(70, rebuilt.slotData[1][1]);
        // switched off again, the gate (a later row than its switch) comes back closed
        saved.lastSwitchTime = 0;
        Game.call(saved, "triggerTile", 15, 7, true);
        // Triggering the switch again before a new save closes the gate in the next rebuild.
        saved.saveState();
        assertEquals(77, Game.sector(1).occupancyMap[16][9]);
    }

    @Test
    public void runLengthCodingKeepsLongRunsLoneZerosAndClampsNegativeBytes() {
        // Zeros at 0..299 and 301, 7 at 300, 5 at 302 and 304, and -3 at 303.
        final byte[] floor = new byte[300 + 5];
        floor[300] = 7;
        floor[302] = 5;
        floor[303] = -3;
        floor[304] = 5;
        // The expected bytes trace as follows: 126 + 126 + 48 covers the 300 zeros, 7 becomes -7,
        // the zero at 301 becomes 0, 1, and 5 becomes -5. The -3 is clamped to 0 and coded 0, 1,
        // and the last 5 becomes -5.
        final byte[] encoded = SaveStorage.rleEncode(floor);
        // 300 zeros as runs of 126, 126 and 48; 7 and 5 as lone values; lone zeros as pairs.
        assertArrayEquals(new byte[] { 0, 126, 0, 126, 0, 48, -7, 0, 1, -5, 0, 1, -5 }, encoded);
        // The clamp is written back into the input array, so the decoded bytes match the modified
        // floor.
        assertEquals(0, floor[303]);
        assertArrayEquals(floor, SaveStorage.rleDecode(encoded));
    }
}
