import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The puzzle's MIDlet: it makes the shared player, texts and canvas and shows the canvas. */
public class App extends MIDlet {

    static App midlet;

    // the one player of the suite's music: index 0 is the menu music, track the in-game music
    static SoundPlayer player;
    static int track = 1;

    static TextLoader texts;

    private MainCanvas canvas;

    protected void startApp() {
        // The display is taken before the canvas starts its thread, which asks for it too.
        Display display = Display.getDisplay(this);
        // Only the first start builds the shared objects; a start after a pause reuses them and
        // only shows the canvas again.
        if (canvas == null) {
            midlet = this;
            texts = new TextLoader();
            player = new SoundPlayer(100);
            // The order of the names sets the track indices: 0 for the menu music, 1 for the
            // in-game music.
            player.setMedia(new String[] { "/menu.mid", "/game.mid" }, new byte[2], new byte[2]);
            canvas = new MainCanvas();
            showFirst(canvas);
        }
        display.setCurrent(canvas);
    }

    /** Puts the first screen on the canvas before it is shown; the canvas starts on the splash. */
    void showFirst(MainCanvas canvas) {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        player.stopAll();
    }

    /**
     * notifyDestroyed does not call destroyApp, so the music is stopped here first.
     */
    static void exit() {
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
