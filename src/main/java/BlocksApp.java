/** The falling-blocks game's MIDlet: it starts as App does, on the game's language menu. */
public final class BlocksApp extends App {

    /**
     * This replaces the canvas's first scene, the splash, before the canvas is shown.
     */
    void showFirst(MainCanvas canvas) {
        MainCanvas.currentScene = new LanguageMenuScreen(canvas);
    }
}
