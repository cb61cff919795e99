/*
 * Opens help as item 3 with three presses of 6. The page holds more lines than fit on screen.
 * Pressing 8 scrolls down and 2 scrolls up one line per press, and 5 closes the page back onto
 * item 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest
{
    @Test
    public void theHelpPageScrollsAndFiveOrHashCloseIt() throws Exception {
        final MenuScreen menu = Game.start(false).menuScreen;
        Game.menuKeys(54, 54, 54, 53);
        assertTrue(menu.pageOpen);
        assertEquals(0, menu.pageIndex);
        assertTrue(menu.lineCount > menu.visibleLines);
        Game.menuKeys(56, 56);
        assertEquals(2, menu.scrollOffset);
        Game.menuKeys(50);
        assertEquals(1, menu.scrollOffset);
        Game.menuKeys(53);
        assertFalse(menu.pageOpen);
        assertEquals(3, menu.selectedIndex);
        // Reopening with 5 and pressing # also leaves the page closed.
        Game.menuKeys(53, 35);
        assertFalse(menu.pageOpen);
    }
}
