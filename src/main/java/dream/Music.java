package dream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The music: one MIDI track at a time through the MIDP media API.
 */
public final class Music {

    private Player player;
    private String path;
    private boolean loop;

    /** The sound setting: music plays only while it is on. */
    public static boolean on = true;

    /** Loads a track, looping if asked, in place of the one before; start plays it. */
    public void load(String path, boolean loop) {
        this.path = path;
        this.loop = loop;
        // The previous player is closed before a new one is made. steps is ignored.
        fadeOut(0);
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            player.realize();
            // A loop count of -1 repeats without end.
            player.setLoopCount(loop ? -1 : 1);
        } catch (Exception e) {
            // On any failure, start and setOn skip the missing player, but path stays so turning
            // sound on tries again.
            player = null;
        }
    }

    public void start() {
        if (player != null && on) {
            try {
                player.start();
            } catch (MediaException e) {
            }
        }
    }

    /** Turns the sound on, starting the last track again, or off, stopping it. */
    public void setOn(boolean on) {
        Music.on = on;
        if (on && path != null) {
            // Reloading plays the track from its start.
            load(path, loop);
            start();
        } else if (!on && player != null) {
            try {
                player.stop();
            } catch (MediaException e) {
            }
        }
    }

    /** Ends the track; the scripts only ask for it at once (0 steps). */
    public void fadeOut(int steps) {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
