import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Game canvas whose own thread updates the current scene and which forwards key and pointer events
 * to it.
 */
final class MainCanvas extends GameCanvas implements Runnable {

    // game thread
    private static Thread gameThread;

    // current active UI screen
    static Scene currentScene;

    // input handler
    private static KeyState inputHandler;

    // last frame timestamp
    private static long lastFrameTime = System.currentTimeMillis();

    // frame delta time
    private static long frameTime = 0L;

    // total frame count
    private long frameCount;

    // menu screen
    static MainMenu pauseScene;

    // main gameplay screen
    static GameScreen playScene;

    // status text
    static String statusText = "";

    // flag: resume pending after show
    private static boolean showPending = false;

    static int lastKeyCode = 0;
    static int lastKeyState = 0;

    // frames left in which music is restarted after the canvas was shown again
    private int musicRetryFrames;

    public MainCanvas() {
        // Passing false keeps the keyPressed and keyReleased callbacks active.
        super(false);

        setFullScreenMode(true);

        // start main game loop thread
        gameThread = new Thread(this);
        // The thread starts before the scene exists, so run() must tolerate a null currentScene.
        gameThread.start();

        // initialize input
        inputHandler = new KeyState(this);

        // initial UI screen
        currentScene = new SplashScreen(this);

        ProgressStore.init();

        // prepare resource loader
        ImageLoader.owner = this.getClass();
    }

    // main game loop
    public final void run() {

        // The loop ends as soon as gameThread refers to any other thread.
        while (gameThread == Thread.currentThread()) {

            // Scenes are only updated while this canvas is the current Displayable; otherwise the
            // loop goes straight back to this check.
            if (Display.getDisplay(App.midlet).getCurrent() != this) {
                continue;
            }

            // Milliseconds between iterations that reach this point; time spent while another
            // screen was current is counted into the next value.
            frameTime = System.currentTimeMillis() - lastFrameTime;
            lastFrameTime = System.currentTimeMillis();

            // The pause paces the loop at about 40 updates a second: the falling-blocks board moves
            // a fixed step on each update.
            try {
                Thread.sleep(25L);
            } catch (Throwable ignored) {
            }

            // restart music after resume until the player is running again
            if (musicRetryFrames > 0) {
                // This counts loop iterations, not milliseconds, so the retry window's length
                // depends on how fast the loop spins.
                musicRetryFrames--;

                if (!App.player.isPlaying(0)) {
                    if (Settings.musicOn) {
                        if (currentScene == playScene) {
                            App.player.play(App.track, -1);
                        }
                        if (currentScene == pauseScene) {
                            App.player.play(0, -1);
                        }
                    }
                    showPending = false;
                } else {
                    musicRetryFrames = 0;
                }
            }

            // scene update
            if (currentScene != null) {
                currentScene.update(frameTime);
            }

            frameCount++;
            Thread.yield();
        }
    }

    // rendering callback
    public final void paint(Graphics g) {
        if (currentScene != null) {
            currentScene.paint(g);
        }
    }

    // key pressed
    protected final void keyPressed(int keyCode) {

        // The first key after the canvas is shown again opens a window of 50 loop iterations in
        // which run() retries the music until the player reports it is playing.
        if (showPending) {
            musicRetryFrames = 50;
            showPending = false;
        }

        inputHandler.press(keyCode);

        if (currentScene != null) {
            currentScene.handleInput();
        }
    }

    // key released
    protected final void keyReleased(int keyCode) {

        // The scene is notified before the key is released in the input handler.
        if (currentScene != null) {
            currentScene.handleKeyRelease();
        }

        inputHandler.release(keyCode);
    }

    // pointer dragged
    protected final void pointerDragged(int x, int y) {
        if (currentScene != null) {
            currentScene.pointerDragged(x, y);
        }
    }

    // pointer pressed
    protected final void pointerPressed(int x, int y) {
        if (currentScene != null) {
            currentScene.pointerPressed(x, y);
        }
    }

    // pointer released
    protected final void pointerReleased(int x, int y) {
        if (currentScene != null) {
            currentScene.pointerReleased(x, y);
        }
    }

    // canvas visible
    protected final void showNotify() {
        showPending = true;
    }

    // canvas hidden
    protected final void hideNotify() {
        // Any exception here, including a null scene, is swallowed so that hiding never fails.
        try {
            App.player.stopAll();
            currentScene.onHide();
        } catch (Exception ignored) {
        }
    }

    // size changed
    protected final void sizeChanged(int w, int h) {
        if (Screen.width == 0) {
            return;
        }
    }
}
