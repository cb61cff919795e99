import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Rule tests on sector 1 as startLevel builds it, on a canvas of their own beside the started
 * MIDlet, which waits in its main menu.
 */
abstract class SectorOne
{
    ZombieDefenseCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        Game.start(false);
    }

    /**
     * A new canvas for each test, so map changes made in one test never reach the next.
     */
    @Before
    public void sector() throws Exception {
        canvas = Game.sector(1);
    }
}
