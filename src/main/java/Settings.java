/** Player settings shared by both games. */
final class Settings {
    /**
     * Sound.play stays silent while this is false.
     */
    static boolean musicOn;

    // display mode read by the falling-blocks board
    static int mode;
}
