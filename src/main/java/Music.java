import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The splash tune: one MMAPI player for a MIDI resource. The mute setting holds whether or not a
 * tune has started.
 */
public final class Music {
    private static Player player;
    private static boolean muted;

    /**
     * Starts the resource from its beginning, in place of any tune before it.
     */
    public static void play(String res) {
        try {
            if(player != null) player.close();
            player = Manager.createPlayer(Music.class.getResourceAsStream(res), "audio/midi");
            player.realize();
            applyMute();
            player.start();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 1 makes the tune loop; any other value plays it once.
     */
    public static void setRepeat(int repeat) {
        if(player == null) return;
        try {
            player.stop();
            player.setLoopCount(repeat == 1 ? -1 : 1);
            player.start();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public static void setMute(boolean mute) {
        muted = mute;
        applyMute();
    }

    private static void applyMute() {
        if(player == null) return;
        // MicroEmulator's MIDI player answers only this short name.
        VolumeControl volume = (VolumeControl)player.getControl("VolumeControl");
        if(volume != null) volume.setMute(muted);
    }
}
