/*
 * Drives the falling-blocks MIDlet through Host, with one running instance shared by every test.
 * The methods run in name order and each one starts from the screen, coins and music setting the
 * previous one left, so their numbering is part of the logic. Input goes to the canvas as keys,
 * taps or pointer sequences. Results are read from private fields by reflection, from the static
 * GameState, Settings and App, or by painting frames until a condition holds. Some tests set coins
 * or best scores directly to land exactly on a price or score boundary.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The falling-blocks game's jobs, played in order through BlocksApp, by keys and by touch. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BlocksTest {
    static final int LEFT_SOFT = Host.LEFT_SOFT, RIGHT_SOFT = Host.RIGHT_SOFT, UP = Host.UP, DOWN = Host.DOWN,
            LEFT = Host.LEFT, RIGHT = Host.RIGHT, FIRE = Host.FIRE;
    /**
     * MENU is the state menu() waits for; PLAY is the state that starting a game must reach.
     */
    static final int MENU = GameMode.STATE_INTRO, PLAY = GameMode.STATE_PLAY;

    @BeforeClass
    public static void startSuite() {
        Host.start("BlocksApp");
    }

    /**
     * Paints frames until the current scene is a GameMode in the intro state, failing after Host's
     * ten-second limit.
     */
    static GameMode menu() {
        return Host.await(GameMode.class, MENU);
    }

    /**
     * Casts the current scene, so this only works while a GameMode is on the canvas.
     */
    static BlockBoard board() {
        return ((GameMode) MainCanvas.currentScene).board;
    }

    /**
     * The first caption line serves as the visible title or prompt for the assertions.
     */
    static String caption() {
        return ((String[]) Host.get(GameAssets.class, "captionLines"))[0];
    }

    /** Opens the menu button at index from the play button. */
    static void open(int button) {
        // DOWN and three LEFT moves bring the focus to button 0, and each RIGHT moves one button
        // on, so open(2) sends DOWN, LEFT, LEFT, LEFT, RIGHT, RIGHT, FIRE.
        Host.key(DOWN, LEFT, LEFT, LEFT);
        for (int i = 0; i < button; i++) {
            Host.key(RIGHT);
        }
        Host.key(FIRE);
    }

    @Test
    public void j01flagRowWaitAndMusicChoice() {
        // State 2 is the flag row, and the caption follows the highlighted flag.
        LanguageMenuScreen languages = Host.await(LanguageMenuScreen.class, 2);
        assertEquals("ENGLISH", caption());
        // One LEFT and then seven RIGHT moves must land on index 5, which pins how the row treats
        // its two ends.
        Host.key(LEFT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(5, Host.integer(languages, "selectedIndex"));
        assertEquals("PORTUGUÊS", caption());
        // Three LEFT moves from index 5 reach index 2, and FIRE there loads the Spanish texts and
        // advances the screen to state 3.
        Host.key(LEFT, LEFT, LEFT, FIRE);
        assertEquals("/lang/es/text.txt", TextLoader.textPath);
        assertEquals(3, Host.state(languages));
        Host.key(UP);
        Host.await(LanguageMenuScreen.class, 4);
        assertEquals("¿ACTIVAR LA MÚSICA?", caption());
        // Taps three quarters across the first item's width, at mid-height; for example, originX
        // 10 and itemWidth 40 give x = 40. The assertion shows this answers yes to music.
        int slot = Host.integer(languages, "originX") + Host.integer(languages, "itemWidth") * 3 / 4;
        Host.tap(slot, Host.integer(languages, "originY") + Host.integer(languages, "itemHeight") / 2);
        assertTrue(Settings.musicOn);
        menu();
        assertTrue(App.player.isPlaying(0));
        // Equal widths prove Ç is in font 0's code table, because a missing character measures 0.
        assertEquals("Ç has its own glyph", TextRenderer.stringWidth("C", 0), TextRenderer.stringWidth("Ç", 0));
    }

    @Test
    public void j02menuButtonsAndQuitDialog() {
        GameMode game = menu();
        // One RIGHT leaves the play row (mode 0) for the button row (mode 1). Four more RIGHT
        // moves stop at 3, so the buttons run 0 to 3 and the row clamps at the end. LEFT then UP
        // leaves pendingAction at 2 but returns to mode 0.
        assertEquals(0, Host.integer(game, "mode"));
        Host.key(RIGHT);
        assertEquals(1, Host.integer(game, "mode"));
        assertEquals(0, Host.integer(game, "pendingAction"));
        Host.key(RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(3, Host.integer(game, "pendingAction"));
        Host.key(LEFT, UP);
        assertEquals(2, Host.integer(game, "pendingAction"));
        assertEquals(0, Host.integer(game, "mode"));
        // The right soft key opens and closes the quit dialog, and a tap four pixels inside the
        // bottom-right corner does the same.
        Host.key(RIGHT_SOFT);
        assertEquals(GameMode.STATE_QUIT, GameMode.state);
        assertEquals("QUIT ?", caption());
        Host.key(RIGHT_SOFT);
        assertEquals(MENU, GameMode.state);
        Host.tap(Screen.width - 4, Screen.height - 4);
        assertEquals(GameMode.STATE_QUIT, GameMode.state);
        Host.tap(Screen.width - 4, Screen.height - 4);
        assertEquals(MENU, GameMode.state);
    }

    @Test
    public void j03charactersAreBoughtAndSelected() {
        GameMode game = menu();
        open(0);
        assertEquals(GameMode.STATE_GRID, GameMode.state);
        assertEquals("ELEGIR", caption().toUpperCase());
        Host.key(RIGHT);
        // The second cell costs 15, and its cellLevels entry holds the price until it is bought.
        // With exactly 15 coins the buy is refused. With 16 coins it succeeds and leaves 16 - 15 =
        // 1 coin.
        assertEquals("15", Host.get(game, "costText"));
        GameState.coins = 15;
        Host.key(FIRE);
        assertEquals("coins must be more than the price", 15, GameState.cellLevels[1]);
        GameState.coins = 16;
        Host.key(FIRE);
        assertEquals(1, GameState.cellLevels[1]);
        assertEquals(1, GameState.coins);
        // FIRE on a cell already bought selects it and returns to the menu.
        Host.key(FIRE);
        assertEquals(1, GameState.activeCell);
        assertEquals(MENU, GameMode.state);

        open(0);
        GameState.coins = 21;
        // gridLeft + cellWidth * 5 / 2 is the middle of the third column. Press, a one-pixel drag
        // and release buy it, and 21 coins drop to 1. A second press and drag with no release
        // selects it.
        int x = Host.integer(game, "gridLeft") + Host.integer(game, "cellWidth") * 5 / 2;
        int y = Host.integer(game, "gridTop") + Host.integer(game, "cellHeight") / 2;
        Host.canvas.pointerPressed(x, y);
        Host.canvas.pointerDragged(x + 1, y);
        Host.canvas.pointerReleased(x + 1, y);
        assertEquals(2, GameState.cellLevels[2]);
        assertEquals(1, GameState.coins);
        Host.canvas.pointerPressed(x, y);
        Host.canvas.pointerDragged(x + 1, y);
        assertEquals(2, GameState.activeCell);
        assertEquals(MENU, GameMode.state);
    }

    @Test
    public void j04themesAreBoughtAndSelected() {
        menu();
        open(1);
        assertEquals(GameMode.STATE_LIST, GameMode.state);
        Host.key(RIGHT);
        // Unlike the cell grid, the theme buy takes exactly the price: 29 coins leave the price of
        // 30 in place, while 30 coins buy it and leave 0.
        GameState.coins = 29;
        Host.key(FIRE);
        assertEquals(30, GameState.columnLevels[1]);
        GameState.coins = 30;
        Host.key(FIRE);
        assertEquals(0, GameState.columnLevels[1]);
        assertEquals(0, GameState.coins);
        // Selecting theme 1 sets the board's theme and loads its tank image, while its tank sprite
        // stays null.
        Host.key(FIRE);
        assertEquals(1, GameState.activeColumn);
        assertEquals(1, Host.integer(board(), "theme"));
        assertNotNull(GameAssets.tankImage);
        assertNull("theme 1 has no fish", GameAssets.tankSprite);
        assertEquals(MENU, GameMode.state);
    }

    @Test
    public void j05helpScrollsByKeysAndDrag() {
        menu();
        open(2);
        assertEquals(GameMode.STATE_HELP, GameMode.state);
        String text = Host.get(ScreenRenderer.class, "textLines").toString();
        // The help text must carry the version line.
        assertTrue(text, text.contains("V 1.0.0") && text.contains("SAMPLE STUDIO"));
        Host.key(DOWN);
        assertEquals(1, Host.integer(ScreenRenderer.class, "scrollTop"));
        // A press at y 100 released at y 60, an upward swipe of 40 pixels, scrolls one line more
        // than the key did.
        Host.canvas.pointerPressed(50, 100);
        Host.canvas.pointerReleased(50, 60);
        assertEquals(2, Host.integer(ScreenRenderer.class, "scrollTop"));
        Host.key(RIGHT_SOFT);
        assertEquals(MENU, GameMode.state);
    }

    @Test
    public void j06soundButtonFlipsTheMusic() {
        menu();
        open(3);
        // Music is on from j01, so the sound button's first press turns it off and FIRE turns it
        // back on.
        assertFalse(Settings.musicOn);
        assertFalse(App.player.isPlaying(0));
        Host.key(FIRE);
        assertTrue(Settings.musicOn);
        assertTrue(App.player.isPlaying(0));
    }

    @Test
    public void j07playSettlesBlocksAndMovesThePlayer() {
        BlockBoard board = board();
        // UP and FIRE from the menu start a game.
        Host.key(UP, FIRE);
        assertEquals(PLAY, GameMode.state);
        int x = Host.integer(board, "playerX");
        // Holding the pointer at the left edge keeps the player moving left while frames are
        // painted. A drag to the same point clears leftHeld, and then the test waits for play to
        // earn a score.
        Host.canvas.pointerPressed(1, Screen.height / 2);
        Host.until(() -> Host.integer(board, "playerX") < x);
        Host.canvas.pointerDragged(1, Screen.height / 2);
        assertFalse((Boolean) Host.get(board, "leftHeld"));
        Host.until(() -> Host.integer(BlockBoard.class, "score") > 0);
    }

    @Test
    public void j08gameOverRestartsOrLeaves() {
        BlockBoard board = board();
        endGame(board);
        assertTrue(Host.get(board, "bestText").toString().startsWith("BEST: "));
        // On game over the left soft key restarts in board state 1, and the right soft key leaves
        // for the menu with isQuit set.
        Host.key(LEFT_SOFT);
        assertEquals(PLAY, GameMode.state);
        assertEquals(1, Host.integer(BlockBoard.class, "state"));
        endGame(board);
        Host.key(RIGHT_SOFT);
        assertEquals(MENU, GameMode.state);
        assertTrue(BlockBoard.isQuit());
        Host.key(UP, FIRE);
        assertEquals(PLAY, GameMode.state);
        assertEquals(1, Host.integer(BlockBoard.class, "state"));
    }

    @Test
    public void j09primaryKeyLeavesAndPlayResumes() {
        // Depends on j08 ending in play. The grid is deep-copied so that a resumed game writing
        // into its arrays cannot change the snapshot.
        Host.key(LEFT_SOFT);
        assertEquals(MENU, GameMode.state);
        int[][] grid = copy((int[][]) Host.get(BlockBoard.class, "grid"));
        Host.key(FIRE);
        assertEquals(PLAY, GameMode.state);
        assertTrue("the same game goes on", Arrays.deepEquals(grid, (int[][]) Host.get(BlockBoard.class, "grid")));
    }

    @Test
    public void j10hidingWhilePlayingReturnsToTheMenu() {
        // Hiding the canvas during play must drop back to the menu.
        Host.canvas.hideNotify();
        assertEquals(MENU, GameMode.state);
    }

    @Test
    public void j11rulesOfTheBoard() {
        BlockBoard board = board();
        // Drives update(25) directly, with no painting, for at most 4000 steps or until the score
        // reaches 12.
        board.initLevel();
        for (int i = 0; i < 4000 && Host.integer(BlockBoard.class, "score") < 12; i++) {
            board.update(25);
        }
        int[][] grid = (int[][]) Host.get(BlockBoard.class, "grid");
        // Values below 5 count as blocks. Rows 0 to 7 are checked against the row beneath them, so
        // row 8 is read only as the support for row 7.
        for (int c = 0; c < 9; c++) {
            for (int r = 0; r < 8; r++) {
                if (grid[c][r] < 5) {
                    assertTrue("a block settles on the floor or on a block", grid[c][r + 1] < 5);
                }
            }
        }

        board.initLevel();
        // Updates until playerY is the same across two updates, so the player has landed before
        // its cell is computed.
        for (int y = -1; y != Host.integer(board, "playerY");) {
            y = Host.integer(board, "playerY");
            board.update(25);
        }
        // Pixels become a cell index; for example, playerX 52, boardX 4 and cellWidth 16 give
        // column 3.
        int col = (Host.integer(board, "playerX") - Host.integer(BlockBoard.class, "boardX")) / Screen.cellWidth;
        int row = (Host.integer(board, "playerY") - Screen.boardTop) / Screen.cellHeight;
        // Writing 6 into the player's cell puts a money block there. One update must pay 1 coin
        // plus one per sprite and leave 999 in the cell.
        grid[col][row] = 6;
        int coins = GameState.coins;
        board.update(25);
        assertEquals("a money block gives a coin and one for each creature",
                coins + 1 + Host.integer(board, "spriteCount"), GameState.coins);
        assertEquals(999, grid[col][row]);

        // A best of -1 must be replaced by the game's score, while a best of 1000 must survive a
        // lower one.
        GameState.bestScore = -1;
        board.initLevel();
        endGame(board);
        assertEquals(Integer.parseInt(Host.get(board, "scoreText").toString()), GameState.bestScore);
        GameState.bestScore = 1000;
        board.initLevel();
        endGame(board);
        assertEquals("the best score is kept", 1000, GameState.bestScore);
    }

    @Test
    public void j12quitDialogConfirmExits() {
        // Runs last because confirming the quit dialog with the left soft key ends the MIDlet,
        // which the stopped music shows.
        Host.key(RIGHT_SOFT);
        assertEquals(GameMode.STATE_QUIT, GameMode.state);
        Host.key(LEFT_SOFT);
        assertFalse(App.player.isPlaying(0));
    }

    /** Lets a block settle while the player is hit, then waits for the burst to end. */
    static void endGame(BlockBoard board) {
        try {
            // Sets the private bumped flag by reflection to end the game without playing it out.
            java.lang.reflect.Field bumped = BlockBoard.class.getDeclaredField("bumped");
            bumped.setAccessible(true);
            bumped.set(board, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // In play the wait paints frames. Otherwise, or if idle is not reached that way,
        // update(25) is called directly for at most 4000 steps, and the final assertion catches a
        // board that never settles.
        if (GameMode.state == PLAY) {
            Host.until(board::isIdle);
        }
        for (int i = 0; i < 4000 && !board.isIdle(); i++) {
            board.update(25);
        }
        assertTrue(board.isIdle());
    }

    static int[][] copy(int[][] grid) {
        int[][] copy = new int[grid.length][];
        for (int i = 0; i < grid.length; i++) {
            // Cloning each int row copies its values, so the copy shares no arrays with the grid.
            copy[i] = grid[i].clone();
        }
        return copy;
    }
}
