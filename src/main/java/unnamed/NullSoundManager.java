package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The device's sound back end: an MMAPI player for each sound, and the display's vibrator. */
public final class NullSoundManager extends SoundManager {

    /** A realized and prefetched MIDI player of the sound's bytes; null where the device makes none. */
    public final Object createSound(byte[] data) {
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
            // Realized and prefetched now, so a later start has less to acquire and begins sooner.
            player.realize();
            player.prefetch();
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    /** Starts the loaded sound with the loop count set last (-1 loops until it is stopped). */
    public final void startPlayer(int id) {
        Player player = (Player) getSoundObject(id);
        if (player == null) {
            return;
        }
        try {
            // MMAPI allows setLoopCount only on a player that is not started, so it is set before
            // start.
            player.setLoopCount(this.loopCount);
            player.start();
            // Set only once start has succeeded.
            this.lastSoundId = id;
        } catch (Exception e) {
            Effects.log(new StringBuffer().append("SDKSound can not start sound ").append(id).toString(), 3);
        }
    }

    /** Stops the sound; -1, the id before any sound played, stops nothing. */
    public final void stopPlayer(int id) {
        if (id == -1) {
            return;
        }
        Player player = (Player) getSoundObject(id);
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
            Effects.log(new StringBuffer().append("SDKSound can not stop sound ").append(id).toString(), 3);
        }
    }

    /** Only a device that says it can not mix sounds plays one at a time. */
    public final boolean isSingleVoice() {
        // A device without the property counts as mixing.
        return "false".equals(System.getProperty("supports.mixing"));
    }

    /** GameCanvas.vibrate's hook: the duration (ms) goes to the device's vibrator. */
    public final void vibrate(int duration) {
        // Needs Effects.app set first; the result, false when there is no vibrator, is not used.
        Display.getDisplay(Effects.app).vibrate(duration);
    }
}
