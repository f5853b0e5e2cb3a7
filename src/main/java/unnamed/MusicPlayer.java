/*
 * Plays one MIDI track at a time from the /audio/ resources through a single shared Player. It
 * remembers the last track name and loop count even while the volume is 0, so that raising the
 * volume again, or calling restart(), can rebuild the player. A volume of 0 or less closes the
 * player. play() reuses the open player when both the track and the loop count match; otherwise it
 * closes the player and creates a new one.
 */
package unnamed;

import engine.GameMIDlet;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
    private static Player player;
    private static String currentTrack;
    private static int loopCount;
    private static int volume = 100;

    public static void setVolume(final int level) {
        // Coming up from silence rebuilds the player for the remembered track; otherwise only the
        // live VolumeControl level is changed.
        if (level > 0) {
            if (MusicPlayer.volume <= 0) {
                MusicPlayer.volume = level;
                play(MusicPlayer.currentTrack, MusicPlayer.loopCount);
                return;
            }
            MusicPlayer.volume = level;
            if (MusicPlayer.player != null) {
                ((VolumeControl)MusicPlayer.player.getControl("VolumeControl")).setLevel(level);
                return;
            }
        }
        else {
            MusicPlayer.volume = level;
            // The track name is kept so that a later positive volume can resume it.
            closePlayer();
        }
    }

    public static void restart() {
        play(MusicPlayer.currentTrack, MusicPlayer.loopCount);
    }

    public static void play(final String currentTrack, final int loopCount) {
        if (MusicPlayer.currentTrack != null && MusicPlayer.player != null && MusicPlayer.currentTrack.equals(currentTrack) && MusicPlayer.loopCount == loopCount) {
            startPlayback();
            return;
        }
        if (currentTrack == null) {
            return;
        }
        if (MusicPlayer.player != null) {
            closePlayer();
        }
        MusicPlayer.currentTrack = currentTrack;
        MusicPlayer.loopCount = loopCount;
        // The track is recorded even when muted, so setVolume can start it later.
        if (MusicPlayer.volume == 0) {
            return;
        }
        InputStream resourceAsStream = null;
        try {
            (MusicPlayer.player = Manager.createPlayer(resourceAsStream = currentTrack.getClass().getResourceAsStream(new StringBuffer().append("/audio/").append(currentTrack).toString()), "audio/midi")).realize();
            ((VolumeControl)MusicPlayer.player.getControl("VolumeControl")).setLevel(MusicPlayer.volume);
            MusicPlayer.player.setLoopCount(loopCount);
            startPlayback();
        }
        catch (Exception ex) {
            GameMIDlet.showText(ex.getClass().getName());
            closePlayer();
            try {
                resourceAsStream.close();
            }
            catch (Exception ex2) {
            }
            // A failed track is forgotten, so restart() does nothing until play() is called again.
            MusicPlayer.currentTrack = null;
        }
    }

    private static void startPlayback() {
        // 400 is the MMAPI Player.STARTED state, so a player that is already running is not
        // started again.
        if (MusicPlayer.player != null && (MusicPlayer.player == null || MusicPlayer.player.getState() != 400)) {
            try {
                MusicPlayer.player.start();
            }
            catch (MediaException ex) {
                GameMIDlet.showText(ex.getClass().getName());
            }
        }
    }

    public static void closePlayer() {
        if (MusicPlayer.player != null) {
            MusicPlayer.player.close();
        }
        MusicPlayer.player = null;
        // Runs a collection right after the player is released.
        System.gc();
    }

    public static void stopPlayback() {
        if (MusicPlayer.player != null) {
            try {
                MusicPlayer.player.stop();
            }
            catch (MediaException ex) {
                GameMIDlet.showText(ex.getClass().getName());
            }
        }
    }

    public static String getCurrentTrack() {
        return MusicPlayer.currentTrack;
    }
}
