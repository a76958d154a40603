import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class PuzzleTest {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    @BeforeClass
    public static void startSuite() {
        Host.start("App");
    }

    @Test
    public void languageGrid() {
        Host.until(() -> MainCanvas.currentScene instanceof SplashScreen && Host.state(MainCanvas.currentScene) == 2);
    }
}
