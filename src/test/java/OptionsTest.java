/*
 * Opens Options with 6, 6, 5. It toggles sound, vibration and light in turn and checks each in
 * SaveStorage and in record bytes 1 to 3 right away. It then takes the fourth item back to the
 * main menu at item 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class OptionsTest
{
    @Test
    public void eachToggleIsSavedAtOnceAndBackReturns() throws Exception {
        final MenuScreen menu = Game.start(false).menuScreen;
        Game.menuKeys(54, 54, 53);
        assertEquals(2, menu.menuLevel);
        Game.menuKeys(53);
        // Each toggle is read back from the store at once, so every press must have written the
        // record.
        assertFalse(SaveStorage.soundOn);
        assertEquals(0, Game.record()[1]);
        Game.menuKeys(54, 53);
        assertFalse(SaveStorage.vibroOn);
        assertEquals(0, Game.record()[2]);
        Game.menuKeys(54, 53);
        assertFalse(SaveStorage.lightOn);
        assertEquals(0, Game.record()[3]);
        Game.menuKeys(54, 53);
        assertEquals(0, menu.menuLevel);
        assertEquals(2, menu.selectedIndex);
    }
}
