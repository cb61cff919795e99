/*
 * Checks that NEW GAME asks for confirmation. # backs out with progress kept. Confirming with 5
 * resets slot and sectorSaved and opens introduction page 2. Pages advance with 1 until sector 1
 * starts with its health pack at (4, 2).
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest
{
    @Test
    public void confirmedNewGameResetsProgressShowsTheIntroductionThenSectorOne() throws Exception {
        final ZombieDefenseCanvas engine = Game.start(false);
        final MenuScreen menu = engine.menuScreen;
        SaveStorage.slot = 4;
        SaveStorage.sectorSaved = 1;
        // 5 on item 0 opens menu level 1; # returns to level 0 with slot 4 still in place.
        Game.menuKeys(53);
        assertEquals(1, menu.menuLevel);
        Game.menuKeys(35);
        assertEquals(0, menu.menuLevel);
        assertEquals(4, SaveStorage.slot);
        Game.menuKeys(53, 53);
        assertEquals(1, SaveStorage.slot);
        assertEquals(0, SaveStorage.sectorSaved);
        assertEquals(2, menu.pageIndex);
        assertTrue(menu.pageOpen && menu.lineCount > menu.visibleLines);
        int pages = 1;
        // Counts the pages turned by 1 until the menu hands over to play, starting at 1 for the
        // page already open.
        while (ZombieDefenseCanvas.inMenu) {
            Game.menuKeys(49);
            pages++;
        }
        assertTrue(pages >= 3);
        Game.waitFor("sector 1", 10000, () -> engine.tickActive);
        assertEquals(1, engine.unitState[0][0]);
        assertEquals(108, engine.overlayMap[4][2]);
    }
}
