/*
 * Starts sector 1, then # opens the in-game menu, 2 moves the selection up from its first item,
 * and 5 chooses it. The MIDlet, the storage instance and the tracks are then gone, and record byte
 * 8 is 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ExitTest
{
    @Test
    public void exitInTheGameSavesStopsTheSoundAndDestroysTheMidlet() throws Exception {
        Game.startSector();
        Game.keys(35, 50, 53);
        Game.waitFor("the end", 5000, () -> MainMidlet.instance == null);
        assertNull(SaveStorage.instance);
        assertNull(ZombieDefenseCanvas.tracks);
        assertEquals(1, Game.record()[8]);
    }
}
