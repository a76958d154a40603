/*
 * Runs MicroEmulator's headless launcher inside the test JVM and gives the tests a canvas to
 * drive. The first start() points user.home at a new temporary folder; a later start in the same
 * JVM keeps it, so it sees the records saved before. start() then waits for App.midlet's display
 * to show a MainCanvas and makes an offscreen image the size of that canvas. until() is the only
 * waiting loop and paints the canvas into that image between polls. await, state, integer and get
 * read fields of any visibility by reflection.
 */
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts a MIDlet of the suite in MicroEmulator's headless host, inside the test's JVM, with the
 * suite's descriptor and a record store kept in the files of a new folder.
 */
final class Host {
    /**
     * Negative key codes passed straight to keyPressed and keyReleased; the canvas has to map
     * these same values.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    static MainCanvas canvas;
    private static Graphics screen;

    static MainCanvas start(String midlet) {
        // screen is still null only before the first start, which makes this a once-per-JVM check.
        if (screen == null) {
            try {
                System.setProperty("user.home", java.nio.file.Files.createTempDirectory("suite").toString());
            } catch (java.io.IOException e) {
                throw new AssertionError(e);
            }
        }
        // Clearing midlet makes the wait below see the newly launched instance rather than an
        // earlier one.
        App.midlet = null;
        // The system class loader makes the MIDlet use the same classes whose static fields the
        // tests read and set.
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", midlet,
                "--propertiesjad", "target/suite.jad" });
        until(() -> App.midlet != null && Display.getDisplay(App.midlet).getCurrent() instanceof MainCanvas);
        canvas = (MainCanvas) Display.getDisplay(App.midlet).getCurrent();
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
        return canvas;
    }

    /** Paints frames, as the host does, until the condition holds; fails after ten seconds. */
    static void until(BooleanSupplier condition) {
        // Ten-second deadline, measured in milliseconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Until an image exists, the loop only polls.
            if (screen != null) {
                canvas.paint(screen);
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last paint, so the frame in which the condition holds is drawn too.
        if (screen != null) {
            canvas.paint(screen);
        }
    }

    static void key(int... codes) {
        for (int code : codes) {
            // Each code gets a press and a release before the next code is sent.
            canvas.keyPressed(code);
            canvas.keyReleased(code);
        }
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        canvas.pointerReleased(x, y);
    }

    /** Waits for the screen on the canvas to be of this type and in this state. */
    static <T> T await(Class<T> type, int state) {
        until(() -> type.isInstance(MainCanvas.currentScene) && state(MainCanvas.currentScene) == state);
        return type.cast(MainCanvas.currentScene);
    }

    static int state(Object screen) {
        // GameScreen keeps its state in screenState and the other scenes keep theirs in state; a
        // null value becomes -1.
        Object value = get(screen, screen instanceof GameScreen ? "screenState" : "state");
        return value == null ? -1 : (Integer) value;
    }

    static int integer(Object owner, String name) {
        return (Integer) get(owner, name);
    }

    static Object get(Object owner, String name) {
        try {
            // Given a Class, the field is read as a static with a null receiver. getDeclaredField
            // sees only the exact class's own fields, not inherited ones.
            Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
