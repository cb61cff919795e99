/*
 * Drives the main menu into the credits page, enters four hash-then-digit codes there and checks
 * the effects. The codes unlock every sector up to maxSector. The level list then starts at "Level
 * 1". Entering sector 1 from it leaves the freezeEnemies, invulnerable and demoMode flags set.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class CreditsTest
{
    @Test
    public void hashCodesOnTheCreditsPageSetTheirFlagsAndUnlockTheSectors() throws Exception {
        final ZombieDefenseCanvas engine = Game.start(false);
        final MenuScreen menu = engine.menuScreen;
        // Four presses of 6 move right from item 0 to item 4, and 5 opens it; page index 1 is the
        // one reached this way.
        Game.menuKeys(54, 54, 54, 54, 53);
        assertEquals(1, menu.pageIndex);
        Game.menuKeys(35, 55, 35, 56, 35, 57, 35, 50);
        assertEquals(ZombieDefenseCanvas.maxSector, SaveStorage.unlockedSlot);
        Game.menuKeys(53);
        assertEquals(4, menu.selectedIndex);
        Game.menuKeys(54, 54, 53);
        final Field items = MenuScreen.class.getDeclaredField("menuItems");
        items.setAccessible(true);
        assertEquals("Level 1", ((String[]) items.get(menu))[0]);
        Game.menuKeys(53);
        Game.waitFor("sector 1", 10000, () -> engine.tickActive);
        assertTrue(ZombieDefenseCanvas.freezeEnemies);
        assertTrue(ZombieDefenseCanvas.invulnerable);
        assertTrue(ZombieDefenseCanvas.demoMode);
    }
}
