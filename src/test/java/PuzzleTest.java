/*
 * Drives the puzzle MIDlet through Host, from the language grid through menus, level play and a
 * restart that reloads saved scores. The tests run in name order and each one continues from the
 * screen and data the previous one left. The nested Level reads the shown board's tiles, finds
 * linking paths by backtracking, and replays them as arrow keys and FIRE or as pointer drags.
 * Assertions then check the moves, coverage, best scores and music state by reflection and
 * statics.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The puzzle's jobs, played in order through App as a player would, by keys and by touch. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {
    static final int LEFT_SOFT = Host.LEFT_SOFT, RIGHT_SOFT = Host.RIGHT_SOFT, UP = Host.UP, DOWN = Host.DOWN,
            LEFT = Host.LEFT, RIGHT = Host.RIGHT, FIRE = Host.FIRE;

    @BeforeClass
    public static void startSuite() {
        Host.start("App");
    }

    @Test
    public void j01languageGridPicksTheTexts() {
        SplashScreen splash = Host.await(SplashScreen.class, 2);
        // LEFT and UP at the origin leave the cursor at (0,0), so the grid does not wrap.
        Host.key(LEFT, UP);
        assertEquals(0, Host.integer(splash, "cursorCol"));
        assertEquals(0, Host.integer(splash, "cursorRow"));
        // Two RIGHT moves stop at column 1 and three DOWN moves stop at row 2, so the cursor
        // clamps there. Cell (1,2) selects German and moves the screen to the music question in
        // state 4.
        Host.key(RIGHT, RIGHT, DOWN, DOWN, DOWN);
        assertEquals(1, Host.integer(splash, "cursorCol"));
        assertEquals(2, Host.integer(splash, "cursorRow"));
        Host.key(FIRE);
        assertEquals(4, Host.state(splash));
        assertEquals("/lang/de/text.txt", TextLoader.textPath);
        assertEquals("MUSIK EINSCHALTEN?", Host.get(splash, "musicLabel"));
    }

    @Test
    public void j02musicPromptLeftSoftKeyTurnsMusicOn() {
        // The left soft key answers yes to music and moves the scene to state 3.
        Host.key(LEFT_SOFT);
        assertTrue(Settings.musicOn);
        assertEquals(3, Host.state(MainCanvas.currentScene));
    }

    @Test
    public void j03introAndLogoLeadToTheMenuWithMusic() {
        Host.key(FIRE);
        Host.await(MainMenu.class, 1);
        assertSame(MainCanvas.pauseScene, MainCanvas.currentScene);
        assertTrue(App.player.isPlaying(0));
        // A separate one-slot player given media reports slot 0 as not playing, so setMedia alone
        // does not start playback.
        SoundPlayer player = new SoundPlayer(100);
        player.setMedia(new String[] { "/menu.mid" }, new byte[1], new byte[] { 1 });
        assertFalse("one slot, whatever the media data", player.isPlaying(0));
    }

    @Test
    public void j04mainMenu() {
        MainMenu menu = Host.await(MainMenu.class, 1);
        // UP at item 0 stays put, and five DOWN moves stop at item 4, the last one.
        Host.key(UP);
        assertEquals(0, Host.integer(menu, "selectedItem"));
        Host.key(DOWN, DOWN, DOWN, DOWN, DOWN);
        assertEquals(4, Host.integer(menu, "selectedItem"));

        // Three UP moves from item 4 reach item 1, which opens the scrollable help in state 4.
        // Arrow keys scroll by one line, and a 20-pixel upward drag scrolls one line.
        Host.key(UP, UP, UP, FIRE);
        assertEquals(4, Host.state(menu));
        assertTrue((Boolean) Host.get(ScreenRenderer.class, "scrollable"));
        Host.key(DOWN);
        assertEquals(1, Host.integer(ScreenRenderer.class, "scrollTop"));
        Host.key(UP);
        assertEquals(0, Host.integer(ScreenRenderer.class, "scrollTop"));
        Host.canvas.pointerDragged(50, 100);
        Host.canvas.pointerDragged(50, 80);
        assertEquals(1, Host.integer(ScreenRenderer.class, "scrollTop"));
        Host.key(RIGHT_SOFT);
        assertEquals(1, Host.state(menu));

        // Item 2 shows the about text in state 5. Item 3 toggles the music, and its label at index
        // 3 changes to match.
        Host.key(DOWN, FIRE);
        assertEquals(5, Host.state(menu));
        assertTrue(Host.get(ScreenRenderer.class, "textLines").toString().contains("V 1.0.0"));
        Host.key(RIGHT_SOFT, DOWN, FIRE);
        assertFalse(Settings.musicOn);
        assertFalse(App.player.isPlaying(0));
        assertEquals("MUSIK AUS", ((String[]) Host.get(menu, "menuLabels"))[3]);
        Host.key(FIRE);
        assertTrue(App.player.isPlaying(0));

        // Item 4 opens state 8, and the right soft key returns to the menu.
        Host.key(DOWN, FIRE);
        assertEquals(8, Host.state(menu));
        Host.key(RIGHT_SOFT);
        assertEquals(1, Host.state(menu));
    }

    @Test
    public void j05sizeMenu() {
        // Four UP moves from item 4 reach item 0, which opens the size menu in state 15 on the
        // shared playScene.
        Host.key(UP, UP, UP, UP, FIRE);
        GameScreen game = Host.await(GameScreen.class, 15);
        assertSame(MainCanvas.playScene, game);
        Host.key(DOWN);
        assertEquals(1, Host.integer(game, "selectedSize"));
        // Selecting size 1 writes this text to the message buffer.
        assertEquals("0 | 25", Host.get(game, "messageBuffer").toString());
        Host.key(UP, RIGHT_SOFT);
        Host.await(MainMenu.class, 1);
        Host.key(FIRE);
        Host.await(GameScreen.class, 15);
        // FIRE on the size menu opens the level grid in state 14.
        Host.key(FIRE);
        Host.await(GameScreen.class, 14);
    }

    @Test
    public void j06levelGrid() throws java.io.IOException {
        GameScreen game = Host.await(GameScreen.class, 14);
        Host.key(RIGHT, DOWN);
        assertEquals(1, Host.integer(game, "cursorCol"));
        assertEquals(1, Host.integer(game, "cursorRow"));
        Host.key(RIGHT_SOFT);
        // The right soft key steps back to the size menu, and FIRE returns to the grid.
        assertEquals(15, Host.state(game));
        Host.key(FIRE);
        // A tap two pixels inside the board's top-left corner opens level 0 in play state 1.
        Host.tap(Host.integer(game, "boardX") + 2, Host.integer(game, "boardY") + 2);
        assertEquals(1, Host.state(game));
        assertEquals(0, Host.integer(game, "levelIndex"));
        // The level file has 2 bytes before 25 tiles stored row by row, so cell 7 becomes
        // tiles[1][2].
        byte[] file = new byte[2 + 25];
        new java.io.DataInputStream(PuzzleTest.class.getResourceAsStream("/l1.b")).readFully(file);
        int[][] tiles = new Level().tiles;
        for (int cell = 0; cell < 25; cell++) {
            assertEquals("the level is read row by row", file[2 + cell], tiles[cell / 5][cell % 5]);
        }
    }

    @Test
    public void j07pathsAreDrawnByKeysAndTouch() {
        Level level = new Level();
        List<List<int[]>> solution = level.solve(true);
        // a path that passes a node of another colour, for the steps that meet a node
        int p = 0, step = 0;
        int[] other = null;
        // Searches interior steps (1 to size-2) of each solution path for a cell next to a node of
        // another colour. Both for loops increment once more after the match, which is why p and
        // step are decremented below. Because step is interior, the path has at least three cells,
        // so path.get(1) is never the end node.
        for (; other == null; p++) {
            List<int[]> path = solution.get(p);
            for (step = 1; step < path.size() - 1 && other == null; step++) {
                other = level.otherNodeBeside(path.get(step), level.colourAt(path.get(0)));
            }
        }
        List<int[]> path = solution.get(--p);
        step--;

        level.moveTo(path.get(0));
        Host.key(FIRE);
        level.step(path.get(0), path.get(1));
        assertTrue(level.marked(path.get(1)));
        level.step(path.get(1), path.get(0));
        assertFalse("a step back shortens the path", level.marked(path.get(1)));
        // Walks to that step, steps onto the other node, and then tries to move past it. The
        // cursor must stay on the node, and FIRE there drops the path.
        level.walk(path.subList(0, step + 1));
        level.step(path.get(step), other);
        level.step(other, level.beyond(other, path.get(step)));
        assertArrayEquals("no step on past a node", other, level.cursor());
        Host.key(FIRE);
        assertFalse("another colour's node drops the path", level.marked(path.get(0)));

        level.moveTo(path.get(0));
        Host.key(FIRE);
        // Starting a path and pressing FIRE on an empty cell also drops it.
        level.step(path.get(0), path.get(1));
        Host.key(FIRE);
        assertFalse("an empty cell drops the path", level.marked(path.get(0)));

        // One link counts one move. Coverage is integer percent of cells on paths; for example, a
        // 6-cell path on a 25-cell board gives 24.
        level.link(path);
        assertEquals(1, GameData.moves);
        assertEquals(path.size() * 100 / level.cells(), GameData.coverage);
        level.moveTo(path.get(0));
        // FIRE on a linked path's start node removes that path. Walking it again and pressing FIRE
        // relinks it and counts a second move.
        Host.key(FIRE);
        assertEquals("a linked node lifts its path", 0, GameData.coverage);
        level.walk(path);
        Host.key(FIRE);
        assertEquals(2, GameData.moves);
        assertEquals(path.size() * 100 / level.cells(), GameData.coverage);

        // Takes a different path from the one already linked, by index 1 or 0, and draws it by
        // touch; coverage then counts both paths.
        List<int[]> touched = solution.get(p == 0 ? 1 : 0);
        level.drag(touched);
        assertEquals(3, GameData.moves);
        assertEquals((path.size() + touched.size()) * 100 / level.cells(), GameData.coverage);
        for (List<int[]> rest : solution) {
            // Identity comparison works because path and touched are the very lists held in
            // solution. Linking the rest completes the level for j08.
            if (rest != path && rest != touched) {
                level.link(rest);
            }
        }
    }

    @Test
    public void j08completionKeepsTheBestScore() {
        // State 12 is the completed level. Relinking one path in j07 cost an extra move, so moves
        // are colours + 1.
        GameScreen game = Host.await(GameScreen.class, 12);
        int colours = new Level().solve(true).size();
        assertEquals(colours + 1, GameData.moves);
        assertEquals(100, GameData.coverage);
        Host.key(RIGHT_SOFT);
        // Leaving the completed level returns to the grid with the cursor on the next level,
        // column 1, and saves colours + 1 as the best with one star.
        assertEquals(14, Host.state(game));
        assertEquals(1, Host.integer(game, "cursorCol"));
        assertEquals(colours + 1, GameData.bestScores[0]);
        assertEquals(1, GameData.starsPerWorld[0]);

        // Replays level 0 with one move per colour. The best score drops to colours, and the star
        // count stays 1.
        Host.key(LEFT, FIRE);
        Level level = new Level();
        for (List<int[]> path : level.solve(true)) {
            level.link(path);
        }
        Host.await(GameScreen.class, 12);
        Host.key(LEFT_SOFT);
        assertEquals(1, Host.state(game));
        assertEquals(0, GameData.moves);
        assertEquals(colours, GameData.bestScores[0]);
        assertEquals(1, GameData.starsPerWorld[0]);
    }

    @Test
    public void j09continuePromptShowsOnce() {
        Level level = new Level();
        // solve(false) links every pair but leaves free cells. Coverage under 100 brings up the
        // prompt in state 16, and the right soft key continues in state 1.
        List<List<int[]>> paths = level.solve(false);
        for (List<int[]> path : paths) {
            level.link(path);
        }
        GameScreen game = Host.await(GameScreen.class, 16);
        assertTrue(GameData.coverage < 100);
        Host.key(RIGHT_SOFT);
        assertEquals(1, Host.state(game));
        // Lifting and relinking path 0 completes the same incomplete set again, yet the state
        // stays 1, so the prompt is not shown a second time.
        level.moveTo(paths.get(0).get(0));
        Host.key(FIRE);
        level.walk(paths.get(0));
        Host.key(FIRE);
        Host.until(() -> !LevelGrid.isSolved());
        assertEquals(1, Host.state(game));
    }

    @Test
    public void j10pauseMenu() {
        GameScreen game = Host.await(GameScreen.class, 1);
        Host.key(RIGHT_SOFT);
        // Pause menu in state 13. Item 1 resets moves and coverage, the right soft key then FIRE
        // resumes play, item 3 toggles music, and item 2 leaves for the main menu.
        assertEquals(13, Host.state(game));
        Host.key(DOWN, FIRE);
        assertEquals(1, Host.state(game));
        assertEquals(0, GameData.moves);
        assertEquals(0, GameData.coverage);
        Host.key(RIGHT_SOFT, FIRE);
        assertEquals(1, Host.state(game));
        Host.key(RIGHT_SOFT, DOWN, DOWN, DOWN, FIRE);
        assertFalse(Settings.musicOn);
        assertFalse(App.player.isPlaying(0));
        Host.key(FIRE);
        assertTrue(Settings.musicOn);
        Host.key(UP, FIRE);
        Host.await(MainMenu.class, 1);
    }

    @Test
    public void j11hiddenCanvasStopsTheMusicUntilTheNextKey() {
        Host.key(FIRE);
        Host.await(GameScreen.class, 15);
        Host.key(FIRE, FIRE);
        Host.await(GameScreen.class, 1);
        // Hiding the canvas stops the music, and showing it again does not restart it. Only the
        // next key brings back App.track in slot 0.
        Host.canvas.hideNotify();
        assertFalse(App.player.isPlaying(0));
        Host.canvas.showNotify();
        Host.key(UP);
        Host.until(() -> App.player.isPlaying(0));
        assertEquals(App.track, ((int[]) Host.get(App.player, "playingIndex"))[0]);
        // Leaves through pause item 2 so that j12 starts on the main menu.
        Host.key(RIGHT_SOFT, DOWN, DOWN, FIRE);
    }

    @Test
    public void j12bestScoresSurviveQuitAndStart() {
        MainMenu menu = Host.await(MainMenu.class, 1);
        Host.key(DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals(8, Host.state(menu));
        int best = GameData.bestScores[0];
        // The left soft key in state 8 quits. Replacing bestScores in memory before the restart
        // shows that the value comes back from the record store.
        Host.key(LEFT_SOFT);
        GameData.bestScores = new int[125];

        Host.start("App");
        SplashScreen splash = Host.await(SplashScreen.class, 2);
        assertEquals(best, GameData.bestScores[0]);
        // Aims two pixels inside the flag in column 1, row 1, past one flag width and one gap in
        // each direction, which selects English.
        int flag = Host.integer(splash, "gridX") + ScreenRenderer.flagWidth + Host.integer(splash, "gridGap") + 2;
        Host.tap(flag, Host.integer(splash, "gridY") + ScreenRenderer.flagHeight + Host.integer(splash, "gridGap") + 2);
        assertEquals("/lang/en/text.txt", TextLoader.textPath);
        // A tap two pixels inside the bottom-right corner answers no to music, and the splash
        // moves to state 3.
        Host.tap(Screen.width - 2, Screen.height - 2);
        assertFalse(Settings.musicOn);
        assertEquals(3, Host.state(splash));
    }

    /** The running level: its nodes, its solutions, and the keys and touches that draw paths. */
    static final class Level {
        /**
         * The board is taken from the current scene when a Level is built, so each one reflects
         * the level shown at that moment. tiles is indexed [row][col], while cells are passed
         * around as {col,row}.
         */
        final LevelGrid grid = (LevelGrid) Host.get(MainCanvas.currentScene, "board");
        final int[][] tiles = (int[][]) Host.get(grid, "tiles");
        final int size = tiles.length;

        int cells() {
            return size * size;
        }

        int colourAt(int[] cell) {
            // Zero marks an empty cell; any other value is a node's colour.
            return tiles[cell[1]][cell[0]];
        }

        int[] cursor() {
            return new int[] { Host.integer(grid, "cursorCol"), Host.integer(grid, "cursorRow") };
        }

        boolean marked(int[] cell) {
            // pathMatrix is static and, like tiles, indexed [row][col]; a nonzero entry marks a
            // cell on some path.
            return ((int[][]) Host.get(LevelGrid.class, "pathMatrix"))[cell[1]][cell[0]] != 0;
        }

        int[] otherNodeBeside(int[] cell, int colour) {
            for (int[] next : neighbours(cell)) {
                if (colourAt(next) != 0 && colourAt(next) != colour) {
                    return next;
                }
            }
            return null;
        }

        /** A cell beside the node that is not the one the path came from. */
        int[] beyond(int[] node, int[] from) {
            // Returns the first neighbour that differs from from, and returns from only when it is
            // the node's sole neighbour.
            for (int[] next : neighbours(node)) {
                if (!(next[0] == from[0] && next[1] == from[1])) {
                    return next;
                }
            }
            return from;
        }

        List<int[]> neighbours(int[] cell) {
            List<int[]> list = new ArrayList<>();
            // Tries right, left, down and up in that order, keeping only cells on the board.
            int[][] moves = { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } };
            for (int[] m : moves) {
                int c = cell[0] + m[0], r = cell[1] + m[1];
                if (c >= 0 && r >= 0 && c < size && r < size) {
                    list.add(new int[] { c, r });
                }
            }
            return list;
        }

        void moveTo(int[] cell) {
            // Fixes the column first and then the row, one key per loop. The 2*size cap allows 10
            // presses on a 5-wide board, where the longest trip needs 8.
            for (int keys = 0; !java.util.Arrays.equals(cursor(), cell); keys++) {
                assertTrue("the cursor moves freely", keys < 2 * size);
                int[] at = cursor();
                Host.key(at[0] < cell[0] ? RIGHT : at[0] > cell[0] ? LEFT : at[1] < cell[1] ? DOWN : UP);
            }
        }

        void step(int[] from, int[] to) {
            // Expects to and from to be one cell apart; the first coordinate that differs picks
            // the arrow.
            Host.key(to[0] > from[0] ? RIGHT : to[0] < from[0] ? LEFT : to[1] > from[1] ? DOWN : UP);
        }

        void walk(List<int[]> cells) {
            // Starts at index 1, because the first cell is where the cursor already is.
            for (int i = 1; i < cells.size(); i++) {
                step(cells.get(i - 1), cells.get(i));
            }
        }

        /** Fire on the first node, the arrows along the path, fire on the other node. */
        void link(List<int[]> path) {
            moveTo(path.get(0));
            Host.key(FIRE);
            walk(path);
            Host.key(FIRE);
        }

        void drag(List<int[]> path) {
            int originX = Host.integer(grid, "originX"), originY = Host.integer(grid, "originY");
            int stepX = Host.integer(grid, "stepX"), stepY = Host.integer(grid, "stepY");
            for (int i = 0; i < path.size(); i++) {
                // Aims at the cell's centre; for example, origin 10, step 20 and column 2 give x =
                // 60.
                int x = originX + path.get(i)[0] * stepX + stepX / 2, y = originY + path.get(i)[1] * stepY + stepY / 2;
                // Presses on the first cell, drags through the rest, and releases on the last. A
                // one-cell path presses and releases in the same cell.
                if (i == 0) {
                    Host.canvas.pointerPressed(x, y);
                } else {
                    Host.canvas.pointerDragged(x, y);
                }
                if (i == path.size() - 1) {
                    Host.canvas.pointerReleased(x, y);
                }
            }
        }

        /** Paths that link every pair, covering every cell or, when full is false, not every cell. */
        List<List<int[]>> solve(boolean full) {
            List<int[]> nodes = new ArrayList<>();
            boolean[][] used = new boolean[size][size];
            for (int r = 0; r < size; r++) {
                for (int c = 0; c < size; c++) {
                    // Node cells start out used, so no path can pass through a node.
                    if (tiles[r][c] != 0) {
                        nodes.add(new int[] { c, r });
                        used[r][c] = true;
                    }
                }
            }
            List<int[][]> pairs = new ArrayList<>();
            for (int[] a : nodes) {
                for (int[] b : nodes) {
                    // Pairs each pair of same-colour nodes once, with the lower row-major index
                    // first. A colour with three nodes would give three pairs.
                    if (colourAt(a) == colourAt(b) && (a[1] * size + a[0] < b[1] * size + b[0])) {
                        pairs.add(new int[][] { a, b });
                    }
                }
            }
            List<List<int[]>> paths = new ArrayList<>();
            // Fails the test when no set of paths meets the coverage rule.
            assertTrue(search(pairs, 0, new ArrayList<>(), used, paths, full));
            return paths;
        }

        private boolean search(List<int[][]> pairs, int k, List<int[]> path, boolean[][] used,
                List<List<int[]>> paths, boolean full) {
            // An empty path means pair k has not started yet. Once k reaches the number of pairs,
            // success depends on whether any cell is free: none free is required when full is
            // true, and at least one when it is false. Otherwise the pair's first node seeds the
            // path.
            if (path.isEmpty()) {
                if (k == pairs.size()) {
                    int free = 0;
                    for (boolean[] row : used) {
                        for (boolean u : row) {
                            free += u ? 0 : 1;
                        }
                    }
                    return (free == 0) == full;
                }
                path.add(pairs.get(k)[0]);
            }
            int[] head = path.get(path.size() - 1), end = pairs.get(k)[1];
            for (int[] next : neighbours(head)) {
                boolean last = next[0] == end[0] && next[1] == end[1];
                // The end node is used, as every node is, but it may still be entered to finish
                // the pair.
                if (!last && used[next[1]][next[0]]) {
                    continue;
                }
                used[next[1]][next[0]] = true;
                path.add(next);
                if (last) {
                    // A copy is stored, because the path list keeps changing as the search
                    // backtracks.
                    paths.add(new ArrayList<>(path));
                    if (search(pairs, k + 1, new ArrayList<>(), used, paths, full)) {
                        return true;
                    }
                    paths.remove(paths.size() - 1);
                } else if (search(pairs, k, path, used, paths, full)) {
                    return true;
                }
                path.remove(path.size() - 1);
                // Undoing a move resets the cell to last: the end node stays used as a node, and
                // every other cell becomes free again.
                used[next[1]][next[0]] = last;
            }
            return false;
        }
    }
}
