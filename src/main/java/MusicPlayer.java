/*
 * Plays a single MIDI tune from a bundled resource. playTune handles only index 9: it closes any
 * previous player, reads the resource into memory, builds and prefetches a new Player, and starts
 * it. A failed load leaves player null without reporting anything, while a MediaException from
 * close or start records a message only the first time.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MusicPlayer implements PlayerListener {

    /**
     * Null until a load succeeds, and again briefly while playTune reloads.
     */
    public Player player;
    public String errorMessage = null;


    public MusicPlayer(PubBrawl game) {
    }

    private static final String[] soundList = {"/1960_intro.mid", "/1970_intro.mid", "/1980_intro.mid", "/1990_intro.mid", "/2000_intro.mid", "/bonus_intro.mid", "/death.mid", "/perfect.mid", "/punch_0.mid", "/theme.mid"};
    /**
     * Byte sizes that parallel soundList; the read buffer is allocated at exactly this size.
     */
    private static final int[] soundListSizes = {443, 766, 495, 694, 493, 572, 320, 439, 113, 1124};

    /**
     * Reads in chunks until the buffer is full or read returns 0 or -1. The player field is
     * assigned only after prefetch succeeds, so any failure leaves it unchanged.
     */
    public final void loadTune() {
        InputStream is = null;
        try {
            is = this.getClass().getResourceAsStream(soundList[9]);
            byte[] buffer = new byte[soundListSizes[9]];
            int length = 0;
            int count;
            while (length < buffer.length && (count = is.read(buffer, length, buffer.length - length)) > 0) {
                length += count;
            }
            ByteArrayInputStream bis = new ByteArrayInputStream(buffer);
            Player newPlayer = Manager.createPlayer(bis, "audio/midi");
            newPlayer.prefetch();
            bis.close();
            this.player = newPlayer;
        } catch (Exception e) {
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Calls with any index other than 9 do nothing. The old player is closed and released before a
     * fresh one is loaded.
     */
    public final void playTune(int index) {
        if (index != 9) {
            return;
        }
        try {
            if (player != null) {
                player.close();
            }
            player = null;
            System.gc();
            loadTune();
            if (player != null) {
                player.start();
            }
        } catch (MediaException e) {
            if (errorMessage == null) {
                errorMessage = "Media Exception in testMidi" + e.toString() + " " + player.getState();
            }
        }
    }

    /**
     * stop leaves the player open, so a later playTune still closes it before loading again.
     */
    public final void stopTune() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (MediaException e) {
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
    }
}
