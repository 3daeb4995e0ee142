import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MusicPlayer implements PlayerListener {

    public Player player;
    public String errorMessage = null;


    public MusicPlayer(PubBrawl newGameScreen) {
    }

    private static final String[] soundList = {"/1960_intro.mid", "/1970_intro.mid", "/1980_intro.mid", "/1990_intro.mid", "/2000_intro.mid", "/bonus_intro.mid", "/death.mid", "/perfect.mid", "/punch_0.mid", "/theme.mid"};
    private static final int[] soundListSizes = {443, 766, 495, 694, 493, 572, 320, 439, 113, 1124};

    public final void loadTunes2() {
        String location = "loadTunes()";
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
            Player player1 = Manager.createPlayer(bis, "audio/midi");
            player1.prefetch();
            bis.close();
            this.player = player1;
        } catch (MediaException e) {
            location = "Media Exception in " + e.toString();
        } catch (Exception e2) {
            location = "Midi sound load failure " + e2.toString();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e3) {
            }
        }
        location = "End of loadTunes()";
    }

    public final void playTune2(int instrument) {
        String location;
        location = "playTune( " + instrument + ") " + 8 + "/" + 8;
        if (instrument != 9) {
            location = "Not playing sound" + instrument;
            return;
        }
        try {
            if (player != null) {
                player.close();
            }
            player = null;
            System.gc();
            loadTunes2();
            if (player != null) {
                player.start();
            }
            location = "Sound play finished";
        } catch (MediaException e) {
            if (errorMessage == null) {
                errorMessage = "Media Exception in testMidi" + e.toString() + " " + player.getState();
            }
            location = "Media Exception in testMidi" + e.toString();
        }
    }

    public final void stopTune() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (MediaException e) {
            String location = "Media Exception in testMidi" + e.toString();
        }
    }

    public final void playerUpdate(Player player, String str, Object obj) {
    }
}
