/*
 * Presses -7 on the main menu and waits until the MIDlet instance is null, then checks that
 * storage and tracks were released too.
 */
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MenuExitTest
{
    @Test
    public void theRightSoftKeyOnTheMainMenuEndsTheProgram() throws Exception {
        final ZombieDefenseCanvas engine = Game.start(false);
        engine.keyPressed(-7);
        engine.keyReleased(-7);
        Game.waitFor("the end", 5000, () -> MainMidlet.instance == null);
        assertNull(SaveStorage.instance);
        assertNull(ZombieDefenseCanvas.tracks);
    }
}
