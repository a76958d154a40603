import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts a MIDlet of the suite in MicroEmulator's headless host, inside the test's JVM. */
final class Host {
    static MainCanvas canvas;
    private static Graphics screen;

    static MainCanvas start(String midlet) {
        App.midlet = null;
        Headless.main(new String[] { "--appclassloader", "system", midlet });
        until(() -> App.midlet != null && Display.getDisplay(App.midlet).getCurrent() instanceof MainCanvas);
        canvas = (MainCanvas) Display.getDisplay(App.midlet).getCurrent();
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
        return canvas;
    }

    /** Paints frames, as the host does, until the condition holds; fails after five seconds. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            if (screen != null) {
                canvas.paint(screen);
            }
            Thread.yield();
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void key(int code) {
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    static int state(Object screen) {
        return (Integer) get(screen, screen instanceof GameScreen ? "screenState" : "state");
    }

    static Object get(Object owner, String name) {
        try {
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
