import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

/**
 * Starts the MIDlet headless in this JVM, drives it with keys through the canvas and waits for
 * what the game holds.
 */
final class Game
{
    static ZombieDefenseCanvas engine;

    /** Starts the MIDlet and waits for the main menu; without splashes unless asked. */
    static ZombieDefenseCanvas start(final boolean splashes) throws Exception {
        // Set before the MIDlet starts, since it decides whether the splashes are shown.
        MenuScreen.loading = splashes;
        // The system class loader keeps the MIDlet's classes in this JVM's loader, so the tests
        // read and set the same statics.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "MainMidlet" });
        waitFor("the main menu", 30000, () -> MainMidlet.engine != null && ZombieDefenseCanvas.inMenu
                && MainMidlet.engine.menuScreen != null && MainMidlet.engine.menuScreen.running);
        engine = MainMidlet.engine;
        return engine;
    }

    /** Starts the MIDlet and plays sector 1 through NEW GAME and the introduction. */
    static ZombieDefenseCanvas startSector() throws Exception {
        start(false);
        // The first 5 asks to confirm NEW GAME and the second confirms it.
        menuKeys(53, 53);
        // Each further 5 turns a page of the introduction until the game leaves the menu.
        while (ZombieDefenseCanvas.inMenu) {
            menuKeys(53);
        }
        waitFor("sector 1", 10000, () -> engine.tickActive);
        return engine;
    }

    /** Presses and releases each key in the menu, waiting until the menu has handled it. */
    static void menuKeys(final int... keys) throws Exception {
        for (final int key : keys) {
            final MenuScreen menu = engine.menuScreen;
            engine.keyPressed(key);
            engine.keyReleased(key);
            // Waits until the key is consumed and the menu is no longer busy, so the next key sees
            // its result.
            waitFor("menu key " + key, 10000, () -> menu.pendingKey == 0 && !menu.busy);
        }
    }

    /** Presses and releases each key in play, waiting until the game has handled it and any step has ended. */
    static void keys(final int... keys) throws Exception {
        for (final int key : keys) {
            engine.keyPressed(key);
            engine.keyReleased(key);
            // Values of unitState[9][0] above 7 mean the player is still mid-step; null covers the
            // time before a sector is built.
            waitFor("key " + key, 5000, () -> engine.keyCode == 0 && (engine.unitState == null || engine.unitState[9][0] <= 7));
        }
    }

    /**
     * The condition is always checked at least once, even with millis 0; it is then polled every
     * 10 ms until the deadline.
     */
    static void waitFor(final String what, final long millis, final Callable<Boolean> condition) throws Exception {
        final long deadline = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(10);
        }
    }

    /** Calls a private method of the game by name. */
    static Object call(final Object target, final String name, final Object... args) throws Exception {
        // Takes the first declared method with that name and argument count; overloads of the same
        // count are not told apart, and inherited methods are not searched.
        for (final Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A canvas of its own, not shown and with no thread, holding sector slot as startLevel builds it. */
    static ZombieDefenseCanvas sector(final int slot) throws Exception {
        // startLevel builds whichever sector SaveStorage.slot names, so the static is set first
        // and stays changed afterwards.
        SaveStorage.slot = slot;
        final ZombieDefenseCanvas canvas = new ZombieDefenseCanvas();
        call(canvas, "startLevel");
        return canvas;
    }

    /** The record that SaveStorage keeps in the store "SH". */
    static byte[] record() throws Exception {
        // false: the store must already exist, or openRecordStore throws.
        final RecordStore store = RecordStore.openRecordStore("SH", false);
        try {
            // Record ids start at 1, so this is the first record added to the store.
            return store.getRecord(1);
        }
        finally {
            store.closeRecordStore();
        }
    }

    /** True when track index exists and has been started through MMAPI. */
    static boolean played(final int index) throws Exception {
        final MusicTrack[] tracks = ZombieDefenseCanvas.tracks;
        if (tracks == null || tracks[index] == null) {
            return false;
        }
        final java.lang.reflect.Field player = MusicTrack.class.getDeclaredField("player");
        player.setAccessible(true);
        // Non-null once createPlayer has succeeded and stop has not run since.
        return player.get(tracks[index]) != null;
    }
}
