import javax.microedition.lcdui.Canvas;

/**
 * Key flags read by the screens. The left soft key confirms and the right soft key goes back;
 * arrows and the keys 2, 4, 6, 8 move, fire and 5 select. A press clears every flag before it
 * sets the ones of its key, and a release clears them.
 */
final class KeyState {
    static boolean up;
    static boolean down;
    static boolean left;
    static boolean right;
    static boolean fire;
    static boolean confirm;
    static boolean back;

    // key repeat settings the screens choose
    static int repeatDelay;
    static int repeatTime;
    static boolean repeating;

    private final Canvas canvas;

    KeyState(Canvas canvas) {
        this.canvas = canvas;
    }

    final void press(int keyCode) {
        // Clearing first means only the last pressed key's flags are set; two held keys never
        // combine.
        release(keyCode);
        switch (keyCode) {
            case -6 -> confirm = true;
            case -7 -> back = true;
            case Canvas.KEY_NUM2 -> up = true;
            case Canvas.KEY_NUM4 -> left = true;
            case Canvas.KEY_NUM6 -> right = true;
            case Canvas.KEY_NUM8 -> down = true;
            case Canvas.KEY_NUM5 -> fire = true;
            default -> {
                int action;
                try {
                    // getGameAction throws for a code that is no key, and such a press leaves
                    // every flag clear.
                    action = canvas.getGameAction(keyCode);
                } catch (IllegalArgumentException e) {
                    return;
                }
                // Every flag is assigned here, so a key with no game action leaves them all false.
                up = action == Canvas.UP;
                down = action == Canvas.DOWN;
                left = action == Canvas.LEFT;
                right = action == Canvas.RIGHT;
                fire = action == Canvas.FIRE;
            }
        }
    }

    /**
     * The key code is ignored: releasing any key clears every flag, even while another key is
     * held.
     */
    final void release(int keyCode) {
        up = down = left = right = fire = confirm = back = false;
    }
}
