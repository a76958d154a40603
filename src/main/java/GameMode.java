/*
 * Runs the menus and the falling-blocks game as one scene, using a state machine with seven
 * states: none, main menu, help, character grid, level list, play and quit. update loads the
 * assets on the first frame, advances the board only while playing, and asks the canvas to repaint
 * on every third frame. paint draws the screen for the current state and then always draws the
 * board's HUD. Key and pointer handlers move between states and change the selection. Pointer taps
 * on the corner icons set confirm or back and then run the same key logic. Layout fields such as
 * padding, topY and the touch bounds are shared and are recomputed each time a state is entered,
 * by layoutGrid, selectMenuItem or the back branch of the menu, so they always describe the screen
 * that is showing.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * MainCanvas sets this scene as current and forwards frame updates, paint calls and input to it.
 */
public final class GameMode implements Scene {

    // game states
    static final int STATE_NONE = 0;
    /**
     * The main menu is built by layoutGrid, and the back action from help, grid, list and quit
     * always returns here.
     */
    static final int STATE_INTRO = 1;
    static final int STATE_HELP = 2;
    static final int STATE_GRID = 3;
    static final int STATE_LIST = 4;
    static final int STATE_PLAY = 5;
    static final int STATE_QUIT = 6;

    // board renderer
    final BlockBoard board = new BlockBoard();

    /**
     * Static, so the constructor's canvas is the one update repaints, even if more than one mode
     * is built.
     */
    private static Canvas canvas;
    /**
     * Read by the switch in update, paint and every input handler, so assigning it is the only
     * thing that changes the screen.
     */
    static int state;

    // temp text buffer
    private StringBuffer textBuffer = new StringBuffer();

    /**
     * Counts updates since the last repaint request, from 0 to 2.
     */
    private int frameCounter = 0;
    /**
     * Set by a press in the grid or list. The first drag uses it and clears it, so each press can
     * act at most once by dragging.
     */
    private static boolean dragging = false;

    private int[][] levels = new int[3][3];

    // menu selection
    private int pendingAction;   // selected button in the lower menu row
    /**
     * Both are set by keys in the main menu and by taps in pointerPressed. paint uses them to
     * place the highlight.
     */
    private int mode;            // selected menu row: 0 play button, 1 button row

    /**
     * Exclusive touch bounds. They cover the menu buttons in the main menu and the cell panel in
     * the grid and list, and each state entry sets them again.
     */
    private int gridLeft;        // touch area
    private int gridRight;
    private int gridTop;
    private int gridBottom;
    /**
     * Used only by selectCell to turn a touch offset into a column and row.
     */
    private int cellWidth;
    private int cellHeight;

    /**
     * Kept so the grid and list screens can set the caption back to the localized title.
     */
    private String titleText;

    // selection
    private int selectedCol;
    /**
     * selectedCol runs 0 to 4 in the grid and 0 to 2 in the list. selectedRow is 0 or 1 in the
     * grid and stays 0 in the list.
     */
    private int selectedRow;

    // panel layout
    private int panelWidth;
    /**
     * Panel size for the grid or the list, set when that screen is entered.
     */
    private int panelHeight;
    /**
     * The panel is centred horizontally: the left edge is half of the screen width minus the panel
     * width.
     */
    private int panelLeft;

    /**
     * Left edge of the four-button row and top of the play button. layoutGrid sets both.
     */
    private int startX;
    private int startY;

    /**
     * The spacing unit is recomputed for each screen: buttonWidth/6 in the main menu, a quarter of
     * the thumbnail width in the grid and list (fixed at 2 on 128-pixel screens in the grid), and
     * cornerHeight/2 on the quit screen.
     */
    private int padding;
    /**
     * topY is the top of the window frame. barY is the top of the large preview image in the grid
     * and list.
     */
    private int topY;
    private int barY;

    /**
     * Left edge that centres the large preview image on the screen.
     */
    private int iconX;

    // overlay offsets inside a cell
    private int offsetX;
    /**
     * Half the size difference between a level thumbnail and the lock image, so the lock sits
     * centred in a cell.
     */
    private int offsetY;

    /**
     * Holds the number shown under the panel. paint draws it only when the item's value is 15 or
     * more, so the "" or " " stored for lower values is never drawn.
     */
    private String costText;   // price of the selected item
    /**
     * Top of the quit image, set when the quit screen is entered.
     */
    private int buttonY;
    /**
     * Set by layoutGrid. In play, taps left of this x steer left and all others steer right.
     */
    private int halfWidth;

    /**
     * Starts in the none state so that the first update loads the assets and opens the main menu.
     */
    GameMode(Canvas canvas) {
        GameMode.canvas = canvas;
        state = STATE_NONE;

        // input defaults
        KeyState.repeatDelay = 9999;
        KeyState.repeating = false;

        // default title
        titleText = App.texts.get("SELECT_ITEM");
        // The caption starts as the localized title; the grid and list screens later reset it to
        // the same text.
        GameAssets.setCaption(titleText, 20);

        // Menu music starts as soon as the mode is built, before any images load.
        initSound();
    }

    // =================================================
    // UPDATE
    // =================================================
    public final void update(long dt) {

        // Only the none and play states do per-frame work. The other states change only through
        // input.
        switch (state) {
            // Runs once: layoutGrid at its end moves the state to the main menu, so the loads are
            // not repeated.
            case STATE_NONE -> {
                // load resources once
                GameAssets.loadGameImages();
                GameAssets.loadMenuImages();
                Sound.init();

                board.startGame();
                layoutGrid();   // main menu
            }

            // dt is narrowed to int. While in a menu the board is painted but not advanced.
            case STATE_PLAY -> board.update((int) dt);

            case STATE_HELP -> {}
            case STATE_GRID -> {}
            case STATE_LIST -> {}
            case STATE_QUIT -> {}
        }

        // repaint throttle
        if (++frameCounter > 2) {
            frameCounter = 0;
            canvas.repaint();
        }
    }

    // =================================================
    // RENDER
    // =================================================
    public final void paint(Graphics g) {

        // Each menu state clears the screen and draws the board behind its window frame before
        // drawing its own content.
        switch (state) {

            case STATE_INTRO: {

                // highlight offsets for different screen sizes
                int sx = 0;
                // sx and sy move the highlight image up and to the left so it frames the button.
                // Each supported width has its own values and any other width uses 0. For example,
                // a 320x260 screen gets 4 for both, while 320x240 gets 2.
                int sy = 0;

                int screenW = Screen.width;
                int screenH = Screen.height;

                if (screenW == 128) {
                    sx = 0;
                    sy = 1;
                } else if (screenW == 176) {
                    sx = 2;
                    sy = 2;
                } else if (screenW == 220) {
                    sx = 0;
                    sy = 2;
                } else if (screenW == 240) {
                    sx = 2;
                    sy = 2;
                } else if (screenW == 320) {
                    sx = 2;
                    sy = 2;
                    if (screenH > 250) {
                        sx = 4;
                        sy = 4;
                    }
                }

                // background
                drawBackground(g);

                // menu frame
                GameAssets.drawWindowBottom(g, topY);

                // PLAY button
                g.drawImage(
                    GameAssets.playButtonImage,
                    (screenW - GameAssets.playWidth) >> 1,
                    startY,
                    0
                );

                // The button row sits below the play button, two paddings apart. For example,
                // startY 100, playHeight 30 and padding 5 give btnY 140.
                int btnY = startY + GameAssets.playHeight + (padding << 1);

                // The four buttons are spaced buttonWidth plus padding apart. Their positions 0 to
                // 3 match pendingAction: characters, levels, help, sound.
                GameAssets.buttonSprite.setFrame(0);
                GameAssets.buttonSprite.setPosition(startX, btnY);
                GameAssets.buttonSprite.paint(g);

                int btnW2 = GameAssets.buttonWidth + padding;
                GameAssets.buttonSprite.setFrame(4);
                GameAssets.buttonSprite.setPosition(startX + btnW2, btnY);
                GameAssets.buttonSprite.paint(g);

                GameAssets.buttonSprite.setFrame(1);
                GameAssets.buttonSprite.setPosition(startX + (btnW2 << 1), btnY);
                GameAssets.buttonSprite.paint(g);

                // sound on / off
                GameAssets.buttonSprite.setFrame(Settings.musicOn ? 2 : 3);
                // The sound button frame follows Settings.musicOn, so toggling it in
                // selectMenuItem changes the icon on the next paint.
                GameAssets.buttonSprite.setPosition(startX + (btnW2 * 3), btnY);
                GameAssets.buttonSprite.paint(g);

                g.setColor(0xFFFFFF);

                // button row highlight
                if (mode == 1) {
                    // Uses the same step as the buttons, so the highlight follows pendingAction.
                    // For example, pendingAction 2 gives startX + 2 × (buttonWidth + padding).
                    int itemX = startX + pendingAction * (GameAssets.buttonWidth + padding);
                    int itemY = btnY;

                    // The button-row highlight uses sy for both its x and y shift.
                    g.drawImage(
                        GameAssets.menuSelSand,
                        itemX - sy,
                        itemY - sy,
                        0
                    );
                }
                // play button highlight
                else {
                    g.drawImage(
                        GameAssets.menuSelBlue,
                        ((screenW - GameAssets.playWidth) >> 1) - sx,
                        startY - sx,
                        0
                    );
                }

                GameAssets.drawRightIcon(0, g);
                break;
            }

            case STATE_HELP:

                drawBackground(g);
                GameAssets.drawWindowTop(g, topY);
                GameAssets.drawRightIcon(6, g);

                // Draws the lines that selectMenuItem wrapped when help was opened.
                ScreenRenderer.drawTextList(g, topY);
                break;

            case STATE_GRID: {

                drawBackground(g);

                GameAssets.drawWindowTop(g, topY);

                // selected character preview
                int frameIdx = selectedCol + selectedRow * 5;
                // The preview frame is the selected cell index in row-major order over 5 columns.
                // For example, column 3, row 1 gives frame 8.
                GameAssets.charBigSprite.setFrame(frameIdx);
                GameAssets.charBigSprite.setPosition(iconX, barY);
                GameAssets.charBigSprite.paint(g);

                // Same y as gridTop in selectMenuItem, so the touch area lines up with the drawn
                // panel.
                int centerY = barY + (GameAssets.charBigHeight + padding);

                // panel background
                g.setColor(0x0095AD);
                g.fillRect(panelLeft, centerY, panelWidth, panelHeight);

                // One padding inside the panel's top edge.
                int gridTopY = centerY + padding;

                // 10 cells
                for (int i = 0; i < 10; i++) {

                    // For example, i = 7 gives column 2, row 1.
                    int col = i % 5;
                    int row = i / 5;

                    // A padding before every column and between columns: six gaps across five
                    // cells, which matches panelWidth.
                    int itemX = panelLeft + padding + col * (GameAssets.menuSmallCharWidth + padding);
                    int itemY = gridTopY + row * (GameAssets.menuSmallCharHeight + padding);

                    // draw character
                    GameAssets.menuSmallCharSprite.setFrame(i);
                    GameAssets.menuSmallCharSprite.setPosition(itemX, itemY);
                    GameAssets.menuSmallCharSprite.paint(g);

                    // selector
                    if (selectedCol == col && selectedRow == row) {
                        g.drawImage(
                            GameAssets.selectorImage,
                            itemX,
                            itemY,
                            0
                        );
                    }

                    // locked overlay
                    if (GameState.cellLevels[i] >= 15) {
                        // A lock is drawn when the cell's level is 15 or more. Lower values count
                        // as available.
                        g.drawImage(GameAssets.lockImage,
                                itemX + offsetX,
                                itemY + offsetY,
                                0
                        );
                    }
                }

                // Same index formula as the frame number above.
                int idx = selectedRow * 5 + selectedCol;
                int actionTipY = gridTopY + panelHeight;

                // The flag passed is true for a cell whose level is below 15 and that is not the
                // active cell.
                boolean locked = GameState.cellLevels[idx] < 15 && idx != GameState.activeCell;
                GameAssets.drawPanelWithOptionalTitle(g, actionTipY, locked);

                GameAssets.drawRightIcon(6, g);

                // The active cell shows the "selected" image. A cell at 15 or more shows its cost
                // in digits. Any other cell shows only the panel.
                if (idx == GameState.activeCell) {

                    // Centres the selected image vertically within cornerHeight.
                    int yOff = (GameAssets.cornerHeight - GameAssets.selectedHeight) >> 1;

                    g.drawImage(
                            GameAssets.selectedImage,
                            (Screen.width - GameAssets.selectedWidth) >> 1,
                            actionTipY + yOff,
                            0
                    );

                } else if (GameState.cellLevels[idx] >= 15) {

                    // digitSizes[1] holds the character width [0] and height [1] of digit style 1.
                    // For example, three digits of width 8 are 24 pixels wide and are centred on
                    // the screen.
                    int yOff = (GameAssets.cornerWidth - GameAssets.digitSizes[1][1]) >> 1;

                    int textWidth = costText.length() * GameAssets.digitSizes[1][0];
                    int textX = (Screen.width - textWidth) >> 1;

                    GameAssets.drawDigits(
                            g,
                            costText, textX,
                            actionTipY + yOff,
                            1, 0);
                }
                break;
            }

            // The list uses the lower window frame, and its preview frame is the selected column.
            case STATE_LIST: {
                drawBackground(g);

                GameAssets.drawWindowBottom(g, topY);

                GameAssets.drawRightIcon(6, g);

                // level preview
                GameAssets.levelPreviewSprite.setFrame(selectedCol);
                GameAssets.levelPreviewSprite.setPosition(iconX, barY);
                GameAssets.levelPreviewSprite.paint(g);

                // Same y as gridTop in selectMenuItem for the list.
                int centerY = barY + (GameAssets.levelPreviewHeight + padding);

                g.setColor(0x0095AD);
                g.fillRect(panelLeft, centerY, panelWidth, panelHeight);

                for (int i = 0; i < 3; i++) {

                    // Four paddings and three thumbnails fill panelWidth.
                    int cellW = GameAssets.levelSmallWidth + padding;

                    int itemX = panelLeft + padding + i * cellW;
                    int itemY = centerY + padding;

                    GameAssets.levelSmallSprite.setFrame(i);
                    GameAssets.levelSmallSprite.setPosition(itemX, itemY);
                    GameAssets.levelSmallSprite.paint(g);

                    if (i == selectedCol) {
                        g.drawImage(GameAssets.selectorImage, itemX, itemY, 0);
                    }

                    // In this array 0 means owned: buyItem writes 0 after a purchase and treats 0
                    // as selectable, so any positive value draws the lock.
                    if (GameState.columnLevels[i] > 0) {
                        g.drawImage(
                                GameAssets.lockImage,
                                itemX + offsetX,
                                itemY + offsetY,
                                0
                        );
                    }
                }

                // selectedRow stays 0 here, since entering the list resets it and selectCell's row
                // formula gives 0 within the panel, so idx equals selectedCol.
                int idx = selectedRow * 5 + selectedCol;
                // The grid puts its action panel at gridTopY + panelHeight. The list puts it one
                // padding further below the panel's bottom edge.
                int actionTipY = centerY + (panelHeight + padding);

                // The flag is true for a theme priced below 15 that is not active.
                boolean locked = GameState.columnLevels[idx] < 15 && idx != GameState.activeColumn;
                GameAssets.drawPanelWithOptionalTitle(g, actionTipY, locked);

                if (idx == GameState.activeColumn) {

                    int yOff = (GameAssets.cornerHeight - GameAssets.selectedHeight) >> 1;

                    g.drawImage(
                            GameAssets.selectedImage,
                            (Screen.width - GameAssets.selectedWidth) >> 1,
                            actionTipY + yOff,
                            0
                    );

                } else if (GameState.columnLevels[idx] >= 15) {

                    int yOff = (GameAssets.cornerWidth - GameAssets.digitSizes[1][1]) >> 1;

                    int textWidth = costText.length() * GameAssets.digitSizes[1][0];
                    int textX = (Screen.width - textWidth) >> 1;

                    GameAssets.drawDigits(
                            g,
                            costText,
                            textX,
                            actionTipY + yOff,
                            1, 0);
                }
                break;
            }
            // In play the board draws everything, with no window frame.
            case STATE_PLAY: {
                board.paint(g);
                break;
            }

            case STATE_QUIT: {
                drawBackground(g);

                GameAssets.drawWindowBottom(g, topY);

                g.drawImage(GameAssets.quitImage,
                        (Screen.width - GameAssets.quitImage.getWidth()) >> 1,
                        buttonY,
                        0
                );

                // The caption goes one padding below the quit image.
                int titleY = buttonY + GameAssets.quitImage.getHeight() + padding;
                GameAssets.paintCaption(g, titleY);

                GameAssets.drawLeftIcon(2, g);
                GameAssets.drawRightIcon(5, g);
                break;
            }
        }

        // Runs after every state, so the HUD is also drawn over the menus.
        board.drawHud(g);
    }

// =================================================
// INPUT: KEY
// =================================================

    public final void handleInput() {

        switch (state) {

            case STATE_HELP:
                if (KeyState.up) {
                    ScreenRenderer.scrollListUp();
                }

                if (KeyState.down) {
                    ScreenRenderer.scrollListDown();
                }

                if (KeyState.back) {
                    layoutGrid();
                }
                break;

            // Each clamp is reached only when its key is pressed, because && stops before the ++
            // or --. The grid is 5 columns by 2 rows.
            case STATE_GRID:
                if (KeyState.left && --selectedCol < 0) {
                    selectedCol = 0;
                }

                if (KeyState.right && ++selectedCol > 4) {
                    selectedCol = 4;
                }

                if (KeyState.up && --selectedRow < 0) {
                    selectedRow = 0;
                }

                if (KeyState.down && ++selectedRow > 1) {
                    selectedRow = 1;
                }

                // Fire runs before back and before the cost is refreshed. If upgradeCell returns
                // to the main menu, costText is still recomputed from the old selection.
                if (KeyState.fire) {
                    upgradeCell();
                }

                if (KeyState.back) {
                    layoutGrid();
                }

                // Recomputed on every key event, so paint shows the cost of the cell now selected.
                int idx = selectedCol + selectedRow * 5;

                costText = GameState.cellLevels[idx] < 15
                        ? ""
                        : Integer.toString(GameState.cellLevels[idx]);
                break;

            // The list has three columns and a single row, so up and down are not handled.
            case STATE_LIST:
                if (KeyState.left && --selectedCol < 0) {
                    selectedCol = 0;
                }

                if (KeyState.right && ++selectedCol > 2) {
                    selectedCol = 2;
                }

                if (KeyState.fire) {
                    buyItem();
                }

                if (KeyState.back) {
                    layoutGrid();
                }

                // A theme priced below 15 gets " ", which paint never draws because it shows
                // digits only for 15 or more.
                costText = Integer.toString(GameState.columnLevels[selectedCol]);

                if (GameState.columnLevels[selectedCol] < 15) {
                    costText = " ";
                }
                break;

            case STATE_INTRO:
                // Fire acts on the selection as it was before this key event, since movement is
                // handled after it.
                if (KeyState.fire) {
                    selectMenuItem();
                }

                // The check for mode 1 runs before mode is set, so when the play button has focus,
                // left or right only moves focus to the button row. For example, mode 0 with
                // pendingAction 2: left gives mode 1, still 2; a second left gives 1.
                if (KeyState.left && mode == 1 && --pendingAction < 0) {
                    pendingAction = 0;
                }

                if (KeyState.left) {
                    mode = 1;
                }

                if (KeyState.right && mode == 1 && ++pendingAction > 3) {
                    pendingAction = 3;
                }

                if (KeyState.right) {
                    mode = 1;
                }

                // mode is clamped between 0 (play button) and 1 (button row).
                if (KeyState.up && --mode < 0) {
                    mode = 0;
                }

                if (KeyState.down && ++mode > 1) {
                    mode = 1;
                }

                // Back opens the quit confirmation and computes its layout here, because
                // layoutGrid does not.
                if (KeyState.back) {

                    padding = GameAssets.cornerHeight >> 1;

                    // The window is centred above the board floor, as in layoutGrid.
                    topY = (board.floorTop() - GameAssets.windowTile2Height) >> 1;

                    // Centres the quit image, one padding and a corner-height caption area within
                    // the window height, then adds topY.
                    buttonY = (GameAssets.windowTile2Height - GameAssets.quitImage.getHeight() - GameAssets.cornerHeight - padding) >> 1;
                    buttonY += topY;

                    GameAssets.setCaption("QUIT ?", 20);

                    state = STATE_QUIT;
                }
                break;

            case STATE_PLAY:
                // Play returns to the menu when the board's fire handling leaves the game or once the
                // board reports that it is idle.
                if (board.handleFire() || board.isIdle()) {
                    // Play switched to App.track, so menu track 0 is started again before the menu
                    // returns.
                    initSound();
                    layoutGrid();
                }
                break;

            case STATE_QUIT:
                // Confirm plays the click sound and exits. Back returns to the main menu.
                if (KeyState.confirm) {
                    Sound.play();
                    App.exit();
                }

                if (KeyState.back) {
                    layoutGrid();
                }
                break;

            case STATE_NONE:
                break;
        }
    }

    /**
     * Key releases matter only in play, where they clear the board's held keys.
     */
    public final void handleKeyRelease() {
        switch (state) {
            case STATE_PLAY -> board.clearKeys();
        }
    }

    /**
     * MainCanvas calls this when the canvas is hidden. A game still running is left for the menu,
     * with the last key code and the board's keys cleared so nothing stays held.
     */
    public final void onHide() {
        if (state == STATE_PLAY && board.isQuit() == false) {
            MainCanvas.lastKeyCode = 0;
            board.clearKeys();
            layoutGrid();
        }
    }

// =================================================
// INPUT: POINTER
// =================================================

    public final void pointerPressed(int x, int y) {

        // global icon actions
        if (GameAssets.isOnRightIcon(x, y)) {
            // The icons are checked before any state, so a tap on an icon never reaches the state
            // logic. The right icon sets confirm and clears back, the left icon does the reverse,
            // and then the key logic runs. In play, that logic asks the board to handle fire.
            KeyState.confirm = true;
            KeyState.back = false;
            handleInput();
            return;
        }

        if (GameAssets.isOnLeftIcon(x, y)) {
            KeyState.confirm = false;
            KeyState.back = true;
            handleInput();
            return;
        }

        // state-specific press logic
        switch (state) {

            case STATE_NONE:
                break;

            case STATE_INTRO:

                // inside menu area
                if (x > gridLeft && x < gridRight && y > gridTop && y < gridBottom) {

                    // The area is split into two rows: the top half gives mode 0 and the bottom
                    // half gives mode 1. For example, gridTop 100, gridBottom 180 and y 150 give
                    // (50 × 2) / 80 = 1.
                    int rows = 2;

                    int h = gridBottom - gridTop;
                    mode = (y - gridTop) * rows / h;

                    // the lower row holds four buttons
                    if (mode == 1) {

                        int cols = 4;

                        int w = gridRight - gridLeft;
                        // For example, buttonWidth 30 and padding 5 give w = 140 and a step of 35,
                        // so x − gridLeft = 80 gives button 2.
                        pendingAction = (x - gridLeft) / (w / cols);
                    }
                    // A tap runs the item at once, without the separate fire press that keys need.
                    selectMenuItem();
                }
                break;

            case STATE_HELP:
                // The press sets a scroll target, and the release in pointerReleased scrolls to
                // it.
                ScreenRenderer.setScrollTarget(y);
                break;

            case STATE_GRID:
                // start selection or drag
                selectCell(x, y);
                // A press only selects. The action runs on the first drag, in pointerDragged.
                dragging = true;
                break;

            case STATE_LIST:
                selectCell(x, y);
                dragging = true;
                // Refreshes the cost as the key handler does, because pointer events bypass
                // handleInput.
                costText = Integer.toString(
                        GameState.columnLevels[selectedCol]
                );

                if (GameState.columnLevels[selectedCol] < 15) {
                    costText = " ";
                }
                break;

            case STATE_PLAY:

                // tap left or right to steer
                if (x < halfWidth) {
                    KeyState.left = true;
                    KeyState.right = false;
                } else {
                    KeyState.right = true;
                    KeyState.left = false;
                }
                break;

            case STATE_QUIT:
                break;
        }
    }

    public final void pointerReleased(int x, int y) {

        switch (state) {

            case STATE_NONE:
            case STATE_INTRO:
            case STATE_QUIT:
                break;

            case STATE_HELP:
                ScreenRenderer.updateScrollTo(y);
                break;

            // The release moves the selection again, so the cell under the finger at release stays
            // selected.
            case STATE_GRID:
                selectCell(x, y);
                break;

            case STATE_LIST:
                selectCell(x, y);
                costText = Integer.toString(
                        GameState.columnLevels[selectedCol]
                );

                if (GameState.columnLevels[selectedCol] < 15) {
                    costText = " ";
                }
                break;

            case STATE_PLAY:
                break;
        }
    }

    public final void pointerDragged(int x, int y) {
        switch (state) {
            case STATE_GRID -> {
                // Fires at most once per press: the first drag inside the panel acts on the cell
                // under it, then disarms even if it was outside.
                if (dragging) {
                    if (selectCell(x, y)) {
                        upgradeCell();
                    }
                    dragging = false;
                }
            }
            case STATE_LIST -> {
                if (dragging) {
                    if (selectCell(x, y)) {
                        buyItem();
                    }
                    dragging = false;
                }
            }

            case STATE_PLAY -> {
                // Dragging in play stops steering and clears the board's held keys.
                KeyState.left = false;
                KeyState.right = false;
                board.clearKeys();
            }
        }
    }

    // select panel cell by touch
    private boolean selectCell(int x, int y) {
        // Bounds are exclusive. Indices are clamped to the 5x2 character grid or the three themes,
        // and in the level list cellHeight equals the panel height, so the row stays 0.
        if (x > gridLeft
                && x < gridRight
                && y > gridTop
                && y < gridBottom) {

            // For example, panelWidth 152 gives cellWidth 30. An offset of 151 gives column 5,
            // which the clamp below turns into 4.
            selectedCol = (x - gridLeft) / cellWidth;
            selectedRow = (y - gridTop) / cellHeight;

            int lastCol = state == STATE_LIST ? 2 : 4;
            if (selectedCol > lastCol) {
                selectedCol = lastCol;
            }

            if (selectedRow > 1) {
                selectedRow = 1;
            }
            return true;
        }
        return false;
    }

    // lay out the main menu and show it
    private void layoutGrid() {

        // Clears any steering left from play taps before the menu shows.
        KeyState.left = false;
        KeyState.right = false;

        halfWidth = Screen.width >> 1;
        // The spacing is a sixth of a button width. For example, buttonWidth 30 gives padding 5.
        padding = GameAssets.buttonWidth / 6;

        // Minus binds tighter than >>, so this is (floorTop − windowTile2Height) / 2. For example,
        // 300 and 200 give 50.
        topY = board.floorTop() - GameAssets.windowTile2Height >> 1;

        // Centres four buttons and three gaps. For example, width 240, buttonWidth 40 and padding
        // 6 give (240 − 160 − 18) >> 1 = 31.
        startX = ((Screen.width - (4 * GameAssets.buttonWidth) - (3 * padding)) >> 1);

        // The content height is the play button, two paddings and a button row of height
        // buttonWidth, centred inside the window.
        startY = GameAssets.playHeight + (padding << 1);
        startY = startY + GameAssets.buttonWidth;
        startY = (GameAssets.windowTile2Height - startY) >> 1;

        startY = topY + startY;
        gridTop = startY;

        // The touch area covers the play button and the button row. gridRight lies four steps from
        // startX, one padding past the last button.
        gridBottom = startY + GameAssets.playHeight + (padding << 1);

        gridBottom += GameAssets.buttonWidth;
        gridLeft = startX;
        gridRight = startX + ((GameAssets.buttonWidth + padding) << 2);

        // The state changes only after all the layout fields are set.
        state = STATE_INTRO;
    }

    // execute selected menu item
    private void selectMenuItem() {

        // Play restarts the board if it reports a quit, then changes from the menu track to
        // App.track.
        if (mode == 0) {
            if (BlockBoard.isQuit()) {
                BlockBoard.startPlaying();
            }
            state = STATE_PLAY;

            App.player.stopAll();
            App.player.setEnabled(Settings.musicOn);
            App.player.play(App.track, -1);

            return;
        }

        // characters menu
        if (pendingAction == 0) {
            // Each branch below checks pendingAction on its own; only one can match because each
            // tests a different value.
            state = STATE_GRID;

            selectedCol = 0;
            selectedRow = 0;

            // center overlay in a cell
            offsetX = GameAssets.levelSmallWidth - GameAssets.lockWidth >> 1;
            offsetY = GameAssets.levelSmallHeight - GameAssets.lockHeight >> 1;

            // A quarter of the small character width, or a fixed 2 on 128-pixel screens.
            padding = GameAssets.menuSmallCharWidth >> 2;

            topY = board.floorTop() - GameAssets.windowTile1Height >> 1;

            if (Screen.width == 128) {
                padding = 2;
            }

            // Five characters and six gaps across, two rows and three gaps down. For example,
            // width 20 and padding 5 give a width of 130.
            panelWidth = 6 * padding + (GameAssets.menuSmallCharWidth * 5);
            panelHeight = padding + (padding << 1) + (GameAssets.menuSmallCharHeight << 1);

            panelLeft = (Screen.width - panelWidth) >> 1;
            // Centres the preview, two paddings, the panel and a corner-height area within the
            // upper window's height.
            barY = topY + (GameAssets.windowTile1Height - panelHeight - (padding << 1) - GameAssets.charBigHeight - GameAssets.cornerHeight >> 1);

            iconX = (Screen.width - GameAssets.charBigWidth) >> 1;

            costText = GameState.cellLevels[selectedCol + selectedRow * 5] < 15 ? "" : Integer.toString(GameState.cellLevels[selectedCol + selectedRow * 5]);

            // The touch bounds equal the drawn panel, and the cell size is the panel divided into
            // 5 × 2.
            gridLeft = panelLeft;
            gridRight = gridLeft + panelWidth;
            gridTop = barY + (GameAssets.charBigHeight + padding);
            gridBottom = gridTop + panelHeight;
            cellWidth = panelWidth / 5;
            cellHeight = panelHeight / 2;

            GameAssets.setCaption(titleText, 0);
        }

        // level menu
        if (pendingAction == 1) {
            // The level list uses the lower window frame and its own sizes.
            state = STATE_LIST;

            selectedCol = 0;
            selectedRow = 0;

            offsetX = GameAssets.levelSmallWidth - GameAssets.lockWidth >> 1;
            offsetY = GameAssets.levelSmallHeight - GameAssets.lockHeight >> 1;

            padding = GameAssets.levelSmallWidth >> 2;

            topY = board.floorTop() - GameAssets.windowTile2Height >> 1;

            // Three thumbnails with four gaps across, and one row with a padding above and below.
            panelWidth = 4 * padding + (GameAssets.levelSmallWidth * 3);
            panelHeight = (padding << 1) + GameAssets.levelSmallHeight;

            panelLeft = (Screen.width - panelWidth) >> 1;
            // Centres the level preview, two paddings, the panel and a corner-height area in the
            // lower window.
            barY = topY + (GameAssets.windowTile2Height - GameAssets.levelPreviewHeight - (padding << 1) - panelHeight - GameAssets.cornerHeight >> 1);

            iconX = (Screen.width - GameAssets.levelPreviewWidth) >> 1;

            costText = Integer.toString(GameState.columnLevels[selectedCol]);

            if (GameState.columnLevels[selectedCol] < 15) {
                costText = " ";
            }

            gridLeft = panelLeft;
            gridRight = panelLeft + panelWidth;
            gridTop = barY + (GameAssets.levelPreviewHeight + padding);
            gridBottom = gridTop + panelHeight;
            cellWidth = panelWidth / 3;
            // The full panel height makes the row index 0 for any touch inside the panel.
            cellHeight = panelHeight;

            GameAssets.setCaption(titleText, 0);
            GameAssets.setCaption(titleText, 20);
        }

        // help screen
        if (pendingAction == 2) {
            // The help text is built and wrapped once, each time help is opened.
            state = STATE_HELP;

            topY = board.floorTop() - GameAssets.windowTile1Height >> 1;

            // Clearing the buffer keeps a repeat visit from appending the text twice.
            textBuffer.setLength(0);
            textBuffer.append("RUN MONSTER RUN \n");
            textBuffer.append("V ").append(App.midlet.getAppProperty(BundleManager.rewriteJadParam1("MIDlet-Version")));
            textBuffer.append("\n SAMPLE STUDIO \n \n");
            textBuffer.append(App.texts.get("INSTRUCTIONS_KEY"));

            // Leaves a 6-pixel margin on screens 200 wide or less, and 10 otherwise.
            int wrapW = Screen.width - (Screen.width <= 200 ? 6 : 10);
            ScreenRenderer.wrapText(textBuffer.toString(), wrapW, GameAssets.windowTile1Height - (TextRenderer.lineHeight(1) << 1), GameAssets.windowTile1Height);
        }

        // toggle sound
        if (pendingAction == 3) {
            // Flips the music setting and restarts menu track 0 with the new enabled flag. paint
            // shows the new icon on the next frame.
            Settings.musicOn = !Settings.musicOn;
            levels[1][2] = Settings.musicOn ? 4 : 5;

            App.player.stopAll();
            App.player.setEnabled(Settings.musicOn);
            App.player.play(0, -1);
        }
    }

    /**
     * Clears to black, then paints the board, so the game shows behind every menu window.
     */
    private void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Screen.width, Screen.height);

        board.paint(g);
    }

    // select or unlock character
    private void upgradeCell() {

        // A level below 12 means owned: selecting it makes it active, resets the board and returns
        // to the menu. Otherwise it buys only if coins are strictly greater than the level, and
        // stores the cell's index, which is below 12, as its new level. For example, cell 7 at 50
        // with 60 coins leaves 10 coins and level 7. With exactly 50 coins, nothing changes.
        if (GameState.cellLevels[selectedCol + selectedRow * 5] < 12) {
            GameState.activeCell = selectedCol + selectedRow * 5;

            board.initLevel();
            board.spawnRow();
            layoutGrid();

        } else if (GameState.coins > GameState.cellLevels[selectedCol + selectedRow * 5]) {
            GameState.coins -= GameState.cellLevels[selectedCol + selectedRow * 5];
            GameState.cellLevels[selectedCol + selectedRow * 5] = selectedCol + selectedRow * 5;
        }
        // The click plays whether the action succeeded or not.
        Sound.play();
    }

    // select or buy level
    private void buyItem() {

        // A price of 0 means owned, so the theme is applied and the menu shown. Otherwise a
        // purchase needs coins at least equal to the price. For example, 100 coins for a price of
        // 100 leaves 0 coins and a price of 0.
        if (GameState.columnLevels[selectedCol] == 0) {
            board.setTheme(selectedCol);
            GameState.activeColumn = selectedCol;

            board.initLevel();
            board.spawnRow();
            layoutGrid();

            // The theme images load after the board is reset, and the board is reset once more
            // after loading.
            GameAssets.loadTheme(selectedCol);
            board.initLevel();

        } else if (GameState.columnLevels[selectedCol] <= GameState.coins) {
            GameState.coins -= GameState.columnLevels[selectedCol];
            GameState.columnLevels[selectedCol] = 0;
        }

        Sound.play();
    }

    // start music
    private static void initSound() {

        // Used at construction and on return from play. It stops all sound and restarts menu track
        // 0 with the current music setting.
        App.player.stopAll();
        App.player.setEnabled(Settings.musicOn);
        App.player.play(0, -1);
    }
}
