import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * One MIDI resource played through MMAPI. Where the host cannot make sound, play and stop do
 * nothing instead of throwing.
 */
public final class MusicTrack
{
    private final String path;
    private Player player;

    public MusicTrack(final String path) {
        this.path = path;
    }

    /**
     * Starts the track from its beginning.
     */
    public final void play() {
        // Stopping first means a replay starts over and the previous Player is closed, not left
        // running beside the new one.
        stop();
        // Any failure, such as a missing resource or a host without sound, is swallowed here, and
        // play returns quietly.
        try {
            final InputStream stream = getClass().getResourceAsStream(path);
            player = Manager.createPlayer(stream, "audio/midi");
            player.start();
        }
        catch (Exception ex) {}
    }

    /**
     * Stops the track and lets the player go.
     */
    public final void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.close();
        }
        catch (Exception ex) {}
        // Cleared even when stop or close threw, so a second stop returns at once.
        player = null;
    }
}
