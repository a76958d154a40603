/*
 * Creates and realizes one WAV player on the first init only. play restarts it from the beginning,
 * and does nothing while music is off or if loading failed.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** The falling-blocks game's one short sound effect, silent while music is off. */
final class Sound {
    private static Player player;

    static void init() {
        if (player != null) {
            return;
        }
        try {
            player = Manager.createPlayer(Sound.class.getResourceAsStream(
                    BundleManager.rewriteResource1("/effect.wav")), "audio/x-wav");
            player.realize();
        } catch (Exception e) {
            System.out.println("effect: " + e.toString());
        }
    }

    static void play() {
        if (!Settings.musicOn || player == null) {
            return;
        }
        try {
            // Stopping and rewinding makes a sound that is still playing start again from its
            // beginning.
            player.stop();
            player.setMediaTime(0L);
            player.start();
        } catch (Exception e) {
            System.out.println("effect: " + e.toString());
        }
    }
}
