import javax.microedition.lcdui.Graphics;

/**
 * A screen shown by MainCanvas: the canvas thread updates it and the canvas forwards key and
 * pointer events to it. Most screens have nothing to do on key release or when hidden.
 */
interface Scene {

    void update(long elapsed);

    void paint(Graphics g);

    /** Called after a key press, with the flags of KeyState set for that key. */
    void handleInput();

    void pointerPressed(int x, int y);

    void pointerDragged(int x, int y);

    void pointerReleased(int x, int y);

    default void handleKeyRelease() {
    }

    default void onHide() {
    }
}
