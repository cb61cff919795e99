/*
 * Walks the main menu's six items with 6, 4 and -4, and checks wrap-around at both ends. It also
 * reads the menu's bottom bar to tell whether item 1 is drawn grey or yellow, which depends on
 * SaveStorage.slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest
{
    /**
     * Reads the lowest 30 pixel rows of the menu's buffer image and looks for an exact RGB match,
     * masking off the alpha byte.
     */
    private static boolean barHolds(final int rgb) {
        final MenuScreen menu = Game.engine.menuScreen;
        final int width = MenuScreen.screenWidth;
        final int[] pixels = new int[width * 30];
        menu.bufferImage.getRGB(pixels, 0, width, 0, MenuScreen.screenHeight - 30, width, 30);
        for (final int pixel : pixels) {
            if ((pixel & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void leftAndRightRunThroughTheItemsAndContinueIsGreyWithoutProgress() throws Exception {
        final MenuScreen menu = Game.start(false).menuScreen;
        assertEquals(0, menu.selectedIndex);
        for (int item = 1; item <= 6; item++) {
            Game.menuKeys(54);
            // item % 6 expects the sixth press to wrap from 5 back to 0.
            assertEquals(item % 6, menu.selectedIndex);
        }
        Game.menuKeys(52);
        assertEquals(5, menu.selectedIndex);
        // -4 moves right like 6: from 5 the first press wraps to 0 and the second lands on 1.
        Game.menuKeys(-4, -4);
        assertEquals(1, menu.selectedIndex);
        assertTrue(barHolds(0xAAAAAA));
        SaveStorage.slot = 2;
        // Moving away and back redraws item 1 after slot is set to 2; the grey is then gone and
        // 0xFFFF05 is drawn instead.
        Game.menuKeys(52, 54);
        assertFalse(barHolds(0xAAAAAA));
        assertTrue(barHolds(0xFFFF05));
    }
}
