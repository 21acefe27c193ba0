import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: one MMAPI player for the track that plays, /music/<track>.mid.
 */
public class Sound {

    Player player;

    /**
     * Stored even with no player, so the next track starts at this volume.
     */
    public void setVolume(int volume) {
        Constants.musicVolume = volume;
        if (this.player != null) {
            VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume);
            }
        }
    }

    /**
     * Stops what plays and starts the track, looping loops times (-1 for ever). Track -1 only
     * stops the music.
     */
    public void playMusic(byte track, int loops) {
        if (this.player != null) {
            // Closing first keeps at most one player.
            this.player.close();
            this.player = null;
        }
        // Set from the request, so it stays true when the track below fails to start.
        Engine.musicEnabled = track != -1;
        if (track == -1) {
            return;
        }
        try {
            // The byte prints in decimal, so track 3 reads /music/3.mid.
            this.player = Manager.createPlayer(getClass().getResourceAsStream("/music/" + track + ".mid"), "audio/midi");
            this.player.realize();
            this.player.setLoopCount(loops);
            // After realize, so the VolumeControl can be had, and before start.
            setVolume(Constants.musicVolume);
            this.player.start();
        } catch (Exception ex) {
            // a device without a MIDI synthesizer stays silent
            this.player = null;
        }
    }
}
