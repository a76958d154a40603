/*
 * A menu-driven puzzle screen that runs as a state machine on screenState: update advances
 * per-frame logic, paint draws the current state and handleInput reacts to the shared KeyState
 * flags. The pointer methods map touches onto the same states, and soft-button hits are turned
 * into KeyState.confirm or KeyState.back before calling handleInput. The constructor enters state
 * 0, and the first update builds the pause-menu labels, counts solved levels per world and opens
 * the size selector (15). Picking a size lays out the 5 by 5 level grid (14), picking a cell loads
 * that level into the LevelGrid and starts gameplay (1), and solving it leads to the completion
 * window (12) or a one-time continue prompt (16). Back during play opens the pause menu (13), and
 * many layout fields are static, so they are shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Scene {

    /**
     * When true, each level cell shows one completion icon; otherwise it shows three icons, and
     * layoutBoard centres the icons differently for each mode.
     */
    private boolean useCompactIcons = true;
    private static int bounceSpeed = 10;
    private static Canvas canvas;
    /**
     * Chooses the branch taken in update, paint, handleInput and the pointer methods: 0 start-up,
     * 1 play, 12 level complete, 13 pause menu, 14 level grid, 15 size selector, 16 continue
     * prompt.
     */
    private int screenState;
    private static int shakeOffset;
    private static int pieceCount;
    /**
     * Shop row in state 7, clamped to 0..2 and used to index GameData.owned and GameData.costs.
     */
    private int menuIndex = 0;
    private static int pulse;
    private static int pulseStep;
    /**
     * Read at chainIndex - 1 when state 10 hands control back to play; an entry of -1 keeps the
     * current direction.
     */
    private static int[] stepHistory = new int[100];
    /**
     * pieceTotal rounded down to a multiple of ten, for example 37 gives 30; state 10 keeps
     * removing pieces while this is below pieceTotal.
     */
    private static int threshold = 0;
    private static int chainIndex;
    /**
     * Last threshold seen, so chainIndex drops only when the multiple of ten actually changes.
     */
    private static int lastThreshold;
    private static String[] menuItems;
    private static int[] menuX;
    /**
     * Per pause item, the x of the left and right selector images that frame the label.
     */
    private static int[][] menuBounds;
    /**
     * Vertical shift that centres a selector image on a text line; both the pause menu and the
     * size list use it.
     */
    private static int highlightOffset;
    private static int menuSelection;
    /**
     * Counts continue prompts shown for the current level; it is nonzero after the first, so the
     * prompt appears only once until startLevel or enterLevel resets it.
     */
    private static int continueShown = 0;
    private LevelGrid board = new LevelGrid();
    private int menuTop;
    private int menuTotalHeight;
    private int menuItemHeight;
    /**
     * Index into GameData.bestScores, world * 25 + row * 5 + column, which gives 0..124.
     */
    private int levelIndex = 0;
    private String scoreText = "0";
    private int scoreX;
    private static int stripeCount = 8;
    /**
     * Per stripe, [1] is the x position and [3] is the signed speed that moveStripes adds each
     * frame.
     */
    private static int[][] stripes = new int[8][4];
    private int bubbleCount = 4;
    /**
     * Per bubble, [2] is the swing value and [3] is the signed step that moveBubbles adds to it.
     */
    private int[][] bubbles = new int[this.bubbleCount][4];
    private int waveProgress;
    private int waveIndex = -1;
    private int waveStep;
    private int cursorX;
    private int cursorY;
    private int hoverX;
    private int hoverY;
    private int direction;
    private Vector pieces = new Vector();
    private int angle;
    private int pieceIndexA;
    private int pieceIndexB;
    private int pieceTotal = 0;
    private Tile currentPiece;
    private int startFlag = 1;
    private int tiltX;
    private int textOffsetY;
    private int bounceVelocity = 0;
    private int bounceOffset = 0;
    private int bounceDirection = 0;
    /**
     * Collects frame milliseconds so state 10 acts in fixed 200 ms steps.
     */
    private int frameTimer;
    private int blinkTimer = 0;
    private boolean blinkOn = false;
    /**
     * Top-left of the level grid in state 14; in state 15, boardY is reused as the top of the size
     * list.
     */
    private int boardX;
    private int boardY;
    private int cellGap;
    private int drawX;
    private int drawY;
    private int tileOffsetX;
    private int tileOffsetY;
    private int tileSpacing;
    private int numberY;
    private int cellIndex;
    private int numberX1;
    private int numberX2;
    private int numberX3;
    private int boardWidth;
    private int boardHeight;
    private int cellWidth;
    private int cellHeight;
    /**
     * Selected level cell in the grid, each kept in 0..4 by every path that changes it.
     */
    private int cursorCol;
    private int cursorRow;
    /**
     * Set when a press lands on the board or size list, so drags and the release act only on a
     * gesture that started there.
     */
    private boolean touchActive = false;
    private int boardCols = 5;
    private int boardRows = 5;
    /**
     * Holds the completion text in state 1 and the solved-count label in state 15.
     */
    private StringBuffer messageBuffer = new StringBuffer();
    private int messageX = 50;
    /**
     * Indexed by selectedSize; layoutBoard maps the same index to the grid size passed to
     * ScreenRenderer.loadGrid.
     */
    private String[] sizeNames = new String[] { "5 X 5", "6 X 6", "7 X 7", "8 X 8", "10 X 10" };
    private int[] sizeLabelX;
    private int[][] sizeButtonX;
    private int selectedSize;
    private int lastSize;
    private int rowHeight;
    private int listHeight;
    private int worldIndex = 0;
    /**
     * Frame and colour index passed to sprites and buttons; layoutBoard derives it from the
     * selected size.
     */
    private int levelTile = 0;

    /**
     * Keeps the canvas in a static field so the static initView can build the next scene, and
     * starts in state 0 so the first update builds the menus.
     */
    GameScreen(Canvas canvas) {
        GameScreen.canvas = canvas;
        this.screenState = 0;
        App.player.stopAll();
        App.player.setEnabled(Settings.musicOn);
        App.player.play(App.track, -1);
    }

    @Override
    public final void update(long millis) {
        switch (this.screenState) {
            // Initial state: prepare the pause menu texts, then open the size selector.
            case 0:
                // Count completed levels of each world from the saved best scores.
                for (int w = 0; w < 5; w++) {
                    GameData.starsPerWorld[w] = 0;
                }
                // 125 levels in 5 worlds of 25, so i / 25 is the world; level 57 counts toward
                // world 2 when its best score is nonzero.
                for (int i = 0; i < 125; i++) {
                    GameData.starsPerWorld[i / 25] += (GameData.bestScores[i] == 0) ? 0 : 1;
                }
                menuItems = new String[4];
                menuItems[0] = App.texts.get("RESUME").toUpperCase();
                menuItems[1] = App.texts.get("RESTART").toUpperCase();
                menuItems[2] = App.texts.get("MENU").toUpperCase();
                menuItems[3] = App.texts.get("MUSIC").toUpperCase() + " " + (Settings.musicOn ? App.texts.get("ON").toUpperCase() : App.texts.get("OFF").toUpperCase());
                menuX = new int[4];
                menuBounds = new int[4][2];
                for (int i = 0; i < menuItems.length; i++) {
                    // Centres each label, for example (240 - 80) >> 1 = 80 on a 240-pixel-wide
                    // screen.
                    menuX[i] = (Screen.width - TextRenderer.stringWidth(menuItems[i], 0)) >> 1;
                    // The left selector sits two selector widths before the label, and the right
                    // one sits one selector width past its end.
                    menuBounds[i][0] = menuX[i] - (ScreenRenderer.menuSelWidth << 1);
                    menuBounds[i][1] = menuX[i] + TextRenderer.stringWidth(menuItems[i], 0) + ScreenRenderer.menuSelWidth;
                }
                // Subtraction binds tighter than the shift, so this is (lineHeight - selHeight) /
                // 2 - 1; a 16-pixel line with an 8-pixel selector gives 3.
                highlightOffset = -1 + (TextRenderer.lineHeight(0) - ScreenRenderer.menuSelHeight >> 1);
                // Leaves state 0 at once, so this set-up runs a single time per screen.
                openSizeMenu();
                break;
            // Gameplay: detect win and handle level completion popups.
            case 1:
            {
                if (LevelGrid.isSolved()) {
                    // Full coverage completes the level; lower coverage only offers the continue
                    // prompt.
                    if (GameData.coverage >= 100) {
                        ScreenRenderer.setWindowLayout(ScreenRenderer.maxCols, ScreenRenderer.cols, levelTile);
                        String msg = App.texts.get("LEVEL_COMPLETED").toUpperCase();
                        messageBuffer.setLength(0);
                        System.out.println("[x]: " + msg.indexOf("[X]"));
                        messageBuffer.append(App.texts.get("LEVEL_DONE").toUpperCase());
                        messageBuffer.append("\n \n");
                        // Splices the move count over the "[X]" placeholder, keeping the text
                        // before it and the text after its three characters; the localized string
                        // must contain "[X]", or substring receives -1 and throws.
                        messageBuffer.append(msg.substring(0, msg.indexOf("[X]")));
                        messageBuffer.append(GameData.moves);
                        messageBuffer.append(msg.substring(msg.indexOf("[X]") + 3, msg.length()));
                        messageBuffer.append("\n \n");
                        // The earlier record is shown only if one exists; the new result is stored
                        // later, when the player leaves state 12.
                        if (GameData.bestScores[levelIndex] != 0) {
                            messageBuffer.append(App.texts.get("BEST_SCORE").toUpperCase());
                            messageBuffer.append(": ");
                            messageBuffer.append(GameData.bestScores[levelIndex]);
                        }

                        // Wraps the text to the table width minus the window border so that
                        // drawTextList can draw it in state 12 or 16.
                        ScreenRenderer.wrapText(messageBuffer.toString(),
                                ScreenRenderer.getTableWidth() - ScreenRenderer.windowWidth, ScreenRenderer.getTableHeight(), 1);
                        textOffsetY = TextRenderer.lineHeight(0) >> 1;
                        this.screenState = 12;
                    } else if (continueShown != 0) {
                        // Continue prompt already shown once.
                    } else {
                        ScreenRenderer.setWindowLayout(ScreenRenderer.rows, ScreenRenderer.margin, levelTile);
                        ScreenRenderer.wrapText(App.texts.get("CONTINUE_FILL").toUpperCase(),
                                ScreenRenderer.getTableWidth() - ScreenRenderer.windowWidth, ScreenRenderer.getTableHeight(), 1);
                        textOffsetY = TextRenderer.lineHeight(0) >> 1;
                        continueShown++;
                        this.screenState = 16;
                    }
                    // Clears the solved flag so the same completion does not fire again on the
                    // next frame.
                    LevelGrid.clearSolved();
                }
                // Refreshes the coverage text on every play frame, including the frame where a
                // popup opens.
                board.updateCoverageText();
                break;
            }
            case 7:
                scrollToward();
                break;
            case 9:
                if (Math.abs(pulse += pulseStep) > 0) {
                    pulse = 0;
                    pulseStep = -pulseStep;
                }
                break;
            case 10:
                // angle carries 4 fractional bits, so tiltX is angle / 16 rounded down; as soon as
                // the tilt leaves zero the direction flips and swings back.
                this.angle += this.direction;
                this.tiltX = this.angle >> 4;
                if (this.tiltX < 0) {
                    this.direction = -this.direction;
                }
                if (this.tiltX > 0) {
                    this.direction = -this.direction;
                }
                updateBounce();
                updateScore();
                moveStripes();
                scrollToward();
                moveBubbles();
                // waveIndex -1 means idle; otherwise the wave moves across by a fraction of the
                // screen width (240 / 12 = 20 pixels per frame) and goes idle once past the right
                // edge.
                if (this.waveIndex < 0) {
                    // no-op when wave is idle
                } else if ((this.waveProgress >= 0) && (this.waveProgress <= 0)) {
                    this.waveStep = Screen.width / 36;
                    this.waveProgress += this.waveStep;
                    if (this.waveProgress > Screen.width) {
                        this.waveIndex = -1;
                    }
                } else {
                    this.waveStep = Screen.width / 12;
                    this.waveProgress += this.waveStep;
                    if (this.waveProgress > Screen.width) {
                        this.waveIndex = -1;
                    }
                }
                // Two banner rows scroll in opposite directions: row 0 moves right one pixel per
                // frame and re-enters at minus its width, and row 1 moves left and re-enters at
                // the right edge.
                ScreenRenderer.tableLayout[0][0]++;
                if (ScreenRenderer.tableLayout[0][0] > Screen.width) {
                    ScreenRenderer.tableLayout[0][0] = -ScreenRenderer.tableLayout[0][2];
                }
                ScreenRenderer.tableLayout[1][0]--;
                if (ScreenRenderer.tableLayout[1][0] < -ScreenRenderer.tableLayout[1][2]) {
                    ScreenRenderer.tableLayout[1][0] = Screen.width;
                }
                // Subtracting keeps the remainder, so 230 ms of frames gives one step and carries
                // 30 ms forward.
                if ((this.frameTimer += millis) >= 200) {
                    this.frameTimer -= 200;
                    if (threshold < this.pieceTotal) {
                        // Each step spends costs[3] coins to drop the last piece, but never the
                        // only one left.
                        if (GameData.coins >= GameData.costs[3] && this.pieces.size() > 1) {
                            GameData.coins -= GameData.costs[3];
                            this.pieces.removeElementAt(this.pieces.size() - 1);
                            this.pieceTotal--;
                            pieceCount--;
                            // For example, pieceTotal 30 gives 30, and after one more removal 29
                            // gives 20, which changes lastThreshold and moves chainIndex back one,
                            // not below 0.
                            threshold = this.pieceTotal / 10 * 10;
                            if (lastThreshold != threshold) {
                                System.out.println("znizujeme");
                                lastThreshold = threshold;
                                chainIndex--;
                                if (chainIndex < 1) {
                                    chainIndex = 0;
                                }
                            }
                            // The new last piece becomes current, and its tilt and angle are reset
                            // to zero.
                            this.currentPiece = (Tile) this.pieces.elementAt(this.pieces.size() - 1);
                            this.pieceIndexA = 0;
                            this.pieceIndexB = 0;
                            this.tiltX = 0;
                            this.angle = this.tiltX << 4;
                            // When pieceCount reaches zero it is put back to one and an upward
                            // bounce of bounceSpeed starts.
                            if (pieceCount <= 0) {
                                pieceCount++;
                                this.bounceVelocity = -1 * bounceSpeed;
                                this.bounceOffset = 0;
                            }
                        }
                        // Whenever threshold is below pieceTotal the step ends here, whether or
                        // not a piece was removed, so state 10 hands back to play only once
                        // threshold reaches pieceTotal.
                        break;
                    }
                    // Restores the direction saved for the previous chain step, unless there is
                    // none (chainIndex 0) or it was saved as -1.
                    this.direction = chainIndex == 0 ? this.direction : stepHistory[chainIndex - 1] == -1 ? this.direction : stepHistory[chainIndex - 1];
                    this.screenState = 1;
                }
                break;
            case 14:
                // Toggles every 250 ms, so the grid cursor blinks with a 500 ms period.
                this.blinkTimer += millis;
                if (this.blinkTimer > 250) {
                    this.blinkTimer -= 250;
                    this.blinkOn = !this.blinkOn;
                }
                break;
            default:
                break;
        }
        canvas.repaint();
    }

    @Override
    public final void paint(Graphics g) {
        switch (this.screenState) {
            case 0:
                ScreenRenderer.clearScreen(g);
                break;
            case 1:
                drawGameplay(g);
                break;
            case 10:
                drawGameplay(g);
                break;
            case 12:
            {
                // The solved board stays visible beneath the completion window, its wrapped text
                // and both soft buttons.
                board.paint(g);

                ScreenRenderer.drawWindows(g);
                ScreenRenderer.drawTextList(g, ScreenRenderer.getTableY() + textOffsetY);
                ScreenRenderer.drawLeftButton(14, levelTile, g);
                ScreenRenderer.drawRightButton(0, levelTile, g);
                break;
            }
            case 13:
                // Board, pause table and logo, then each item on its own row, with selectors on
                // both sides of the chosen one.
                board.paint(g);
                ScreenRenderer.drawPauseTable(g);
                g.drawImage(ScreenRenderer.logo2Image, Screen.width >> 1,
                        ScreenRenderer.getTableY() + ScreenRenderer.logoHeight,
                        Graphics.HCENTER | Graphics.VCENTER);
                for (int i = 0; i < menuItems.length; i++) {
                    TextRenderer.mainFont.drawString(g, menuX[i], this.menuTop + (this.menuItemHeight * i), menuItems[i]);
                    if (i == menuSelection) {
                        g.drawImage(ScreenRenderer.pauseSelector, menuBounds[i][0],
                                this.menuTop + (this.menuItemHeight * i) + highlightOffset, 0);
                        g.drawImage(ScreenRenderer.pauseSelector, menuBounds[i][1],
                                this.menuTop + (this.menuItemHeight * i) + highlightOffset, 0);
                    }
                }
                break;
            // Level select grid.
            case 14:
            {
                ScreenRenderer.clearScreen(g);
                // Columns form the outer loop, so drawY moves down through one column and is reset
                // to boardY before the next.
                this.drawX = this.boardX;
                this.drawY = this.boardY;
                for (int i = 0; i < boardCols; i++) {
                    for (int j = 0; j < boardRows; j++) {
                        ScreenRenderer.lvlSelSprite.setFrame(levelTile);
                        ScreenRenderer.lvlSelSprite.setPosition(this.drawX, this.drawY);
                        ScreenRenderer.lvlSelSprite.paint(g);
                        if (this.blinkOn && this.cursorCol == i && this.cursorRow == j) {
                            g.drawImage(ScreenRenderer.selector1Image, this.drawX, this.drawY, 0);
                        }
                        // Cell number within the world plus 25 per world; world 1, column 2, row 3
                        // gives 15 + 2 + 25 = 42, shown as "43".
                        this.cellIndex = j * boardCols + i + worldIndex * 25;
                        int number = this.cellIndex + 1;
                        // Picks the x offset that centres one, two or three digits in the cell.
                        if (number < 10) {
                            ScreenRenderer.drawNumber(g, Integer.toString(number), this.drawX + this.numberX1, this.drawY + this.numberY, levelTile);
                        } else if (number < 100) {
                            ScreenRenderer.drawNumber(g, Integer.toString(number), this.drawX + this.numberX2, this.drawY + this.numberY, levelTile);
                        } else if (number < 150) {
                            ScreenRenderer.drawNumber(g, Integer.toString(number), this.drawX + this.numberX3, this.drawY + this.numberY, levelTile);
                        }
                        if (useCompactIcons) {
                            // A single icon, showing frame 3 for an unsolved level and the world's
                            // frame once a best score exists.
                            ScreenRenderer.menuSelector.setFrame(GameData.bestScores[this.cellIndex] == 0 ? 3 : levelTile);
                            ScreenRenderer.menuSelector.setPosition(this.tileOffsetX + this.drawX, this.drawY + this.tileOffsetY);
                            ScreenRenderer.menuSelector.paint(g);
                        } else {
                            for (int k = 0; k < 3; k++) {
                                // Icon k is lit while k is less than the stored value for the
                                // level.
                                ScreenRenderer.menuSelector.setFrame(k < GameData.bestScores[this.cellIndex] ? levelTile : 3);
                                ScreenRenderer.menuSelector.setPosition(this.tileOffsetX + this.drawX +
                                        (k * (ScreenRenderer.menuSelWidth + tileSpacing)), this.drawY + this.tileOffsetY);
                                ScreenRenderer.menuSelector.paint(g);
                            }
                        }
                        this.drawY += ScreenRenderer.lvlSelHeight + this.cellGap;
                    }
                    this.drawX += ScreenRenderer.lvlSelWidth + this.cellGap;
                    this.drawY = this.boardY;
                }
                ScreenRenderer.drawRightButton(9, levelTile, g);
                break;
            }
            // Level size selector.
            case 15:
            {
                // The size list draws each label with a selector on each side, frame 4 on the
                // chosen row and 3 on the others, then the solved-count label.
                ScreenRenderer.clearScreen(g);
                g.drawImage(ScreenRenderer.logoImage, Screen.width >> 1, ScreenRenderer.finalLogoY, Graphics.HCENTER | Graphics.VCENTER);
                for (int i = 0; i < this.sizeNames.length; i++) {
                    TextRenderer.mainFont.drawString(g, this.sizeLabelX[i], this.boardY + (this.rowHeight * i), this.sizeNames[i]);
                    ScreenRenderer.menuSelector.setFrame(this.selectedSize == i ? 4 : 3);
                    ScreenRenderer.menuSelector.setPosition(this.sizeButtonX[i][0], this.boardY + (this.rowHeight * i) + highlightOffset);
                    ScreenRenderer.menuSelector.paint(g);
                    ScreenRenderer.menuSelector.setFrame(this.selectedSize == i ? 4 : 3);
                    ScreenRenderer.menuSelector.setPosition(this.sizeButtonX[i][1], this.boardY + (this.rowHeight * i) + highlightOffset);
                    ScreenRenderer.menuSelector.paint(g);
                }
                // On a 220-pixel-wide screen the label goes one row above the bottom edge; on
                // others it sits six rows below the list top.
                if (Screen.width == 220) {
                    TextRenderer.mainFont.drawString(g, this.messageX, Screen.height - this.rowHeight, this.messageBuffer.toString());
                } else {
                    TextRenderer.mainFont.drawString(g, this.messageX, this.boardY + (6 * this.rowHeight), this.messageBuffer.toString());
                }
                ScreenRenderer.drawRightButton(9, 3, g);
                break;
            }
            case 16:
                // The continue prompt is drawn over the board like the completion window, with
                // only the right soft button.
                board.paint(g);
                ScreenRenderer.drawWindows(g);
                ScreenRenderer.drawTextList(g, ScreenRenderer.getTableY() + textOffsetY);
                ScreenRenderer.drawRightButton(10, levelTile, g);
                break;
            default:
                break;
        }
    }

    private void drawGameplay(Graphics g) {
        board.paint(g);
        ScreenRenderer.drawRightButton(12, levelTile, g);
    }

    /**
     * Resets the highlight to the first item and lays the menu out inside the table window before
     * switching to state 13.
     */
    private void openMenu() {
        menuSelection = 0;
        ScreenRenderer.setWindowLayout(ScreenRenderer.maxCols, ScreenRenderer.cols, 0);
        // The list is centred in the table space left below the logo, which takes 1.5 logo
        // heights; with tableY 40, height 200 and logo 40, four 16-pixel lines with 8-pixel gaps
        // take 88, so the top is 40 + 60 + (200 - 60 - 88) / 2 = 126.
        menuTop = ScreenRenderer.getTableY() + (3 * ScreenRenderer.logoHeight / 2) +
                (((ScreenRenderer.getTableHeight() - (3 * ScreenRenderer.logoHeight / 2))
                - ((menuItems.length * TextRenderer.lineHeight(0)) + ((menuItems.length - 1) * ScreenRenderer.logoSpacing))) >> 1);
        menuTotalHeight = (menuItems.length * TextRenderer.lineHeight(0)) + ((menuItems.length - 1) * ScreenRenderer.logoSpacing);
        // The average row pitch, 88 / 4 = 22 in that example, is used both to draw rows and to map
        // a touch to a row.
        menuItemHeight = menuTotalHeight / menuItems.length;
        this.screenState = 13;
    }

    @Override
    public final void handleInput() {
        switch (this.screenState) {
            case 0:
                break;
            case 1:
                // Each held arrow moves the board once per call, fire taps the board and back
                // opens the pause menu.
                if (KeyState.left) {
                    board.moveLeft();
                }
                if (KeyState.right) {
                    board.moveRight();
                }
                if (KeyState.up) {
                    board.moveUp();
                }
                if (KeyState.down) {
                    board.moveDown();
                }
                if (KeyState.fire) {
                    board.handleTap();
                }
                if (KeyState.back) {
                    openMenu();
                }
                break;
            case 2:
                break;
            case 6:
                // Up and down scroll the list; fire acts on the scroll position: 1 opens the pause
                // menu and 0 enters a level or leaves to the main menu, depending on startFlag.
                if (KeyState.up) {
                    ScreenRenderer.scrollUp();
                } else if (KeyState.down) {
                    ScreenRenderer.scrollDown();
                } else if (KeyState.fire) {
                    if (ScreenRenderer.getScroll() != 0) {
                        if (ScreenRenderer.getScroll() == 1) {
                            openMenu();
                        }
                    } else if (0 == this.startFlag) {
                        enterLevel();
                    } else {
                        initView();
                    }
                }
                break;
            case 7:
                if (KeyState.fire) {
                    // Fire on an owned item, other than row 2, refunds its cost and marks it
                    // unowned.
                    if (GameData.owned[this.menuIndex] == 1 && this.menuIndex != 2) {
                        GameData.coins += GameData.costs[this.menuIndex];
                        GameData.owned[this.menuIndex] = 0;
                        updateScore();
                    } else if (GameData.coins >= GameData.costs[this.menuIndex]) {
                        // Rows 0 and 1 are bought only once; row 2 can be bought until
                        // GameData.upgrades reaches 3, and every purchase refreshes the coin
                        // display.
                        if (this.menuIndex == 0) {
                            if (GameData.owned[this.menuIndex] != 1) {
                                GameData.owned[this.menuIndex] = 1;
                                GameData.coins -= GameData.costs[this.menuIndex];
                                updateScore();
                            }
                        } else if (this.menuIndex == 1) {
                            if (GameData.owned[this.menuIndex] != 1) {
                                GameData.owned[this.menuIndex] = 1;
                                GameData.coins -= GameData.costs[this.menuIndex];
                                updateScore();
                            }
                        } else if (this.menuIndex == 2) {
                            if (GameData.upgrades < 3) {
                                GameData.upgrades++;
                                GameData.owned[this.menuIndex] = 1;
                                GameData.coins -= GameData.costs[this.menuIndex];
                                updateScore();
                            }
                        } else {
                            GameData.owned[this.menuIndex] = 1;
                            GameData.coins -= GameData.costs[this.menuIndex];
                            updateScore();
                        }
                    }
                }
                if (KeyState.confirm) {
                    enterLevel();
                }
                if (KeyState.back) {
                    initView();
                }
                if (KeyState.up) {
                    // Up and down keep menuIndex within the three shop rows, 0..2.
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex = 0;
                    }
                }
                if (KeyState.down) {
                    this.menuIndex++;
                    if (this.menuIndex > 2) {
                        this.menuIndex = 2;
                    }
                    break;
                }
                break;
            case 9:
                if (KeyState.fire) {
                    int centerY = Screen.height >> 1;
                    Math.abs(pulse + (((Image) null).getWidth() >> 1) - centerY);
                    // Fire here clears owned[0] and moves to state 8.
                    GameData.owned[0] = 0;
                    this.screenState = 8;
                }
                break;
            case 12:
                if (KeyState.confirm) {
                    // The first completion of a level adds one to its world's solved count.
                    if (GameData.bestScores[levelIndex] == 0) {
                        GameData.starsPerWorld[selectedSize]++;
                    }
                    // Keeps the fewest moves: stored 0 with 14 moves gives 14, stored 14 with 11
                    // gives 11, and stored 11 with 20 stays 11; confirm then restarts the same
                    // level.
                    GameData.bestScores[levelIndex] = GameData.bestScores[levelIndex] == 0 ? GameData.moves : GameData.moves < GameData.bestScores[levelIndex] ? GameData.moves : GameData.bestScores[levelIndex];
                    startLevel();
                }
                if (KeyState.back) {
                    System.out.println("odomykam level");
                    if (GameData.bestScores[levelIndex] == 0) {
                        GameData.starsPerWorld[selectedSize]++;
                    }
                    GameData.bestScores[levelIndex] = GameData.bestScores[levelIndex] == 0 ? GameData.moves : GameData.moves < GameData.bestScores[levelIndex] ? GameData.moves : GameData.bestScores[levelIndex];
                    System.out.println("Globals.iLevels[iLevel]: " + GameData.bestScores[levelIndex]);
                    // Puts the grid cursor on the next level of the world: level 32 in world 1
                    // gives offset 8, so column 3, row 1.
                    cursorCol = (levelIndex - (selectedSize * 25) + 1) % 5;
                    cursorRow = (levelIndex - (selectedSize * 25) + 1) / 5;
                    // After the last level the offset is 25, giving row 5, so the cursor is
                    // clamped to the last cell at column 4, row 4; the column is tested before the
                    // row is clamped.
                    cursorCol = cursorRow > 4 ? 4 : cursorCol;
                    cursorRow = cursorRow > 4 ? 4 : cursorRow;
                    layoutBoard();
                }
                break;
            case 13:
                if (KeyState.up) {
                    // Keeps the highlight on the four items, 0..3; fire runs the highlighted one.
                    menuSelection--;
                    if (menuSelection < 0) {
                        menuSelection = 0;
                    }
                }
                if (KeyState.down) {
                    menuSelection++;
                    if (menuSelection > 3) {
                        menuSelection = 3;
                    }
                }
                if (KeyState.fire) {
                    activateMenuItem();
                    break;
                }
                break;
            case 14:
                // Arrows move the cursor within the 5 by 5 grid, fire opens the cell under it, and
                // back returns to the size list.
                if (KeyState.left) {
                    cursorCol--;
                    if (cursorCol < 0) {
                        cursorCol = 0;
                    }
                }
                if (KeyState.right) {
                    cursorCol++;
                    if (cursorCol > 4) {
                        cursorCol = 4;
                    }
                }
                if (KeyState.up) {
                    cursorRow--;
                    if (cursorRow < 0) {
                        cursorRow = 0;
                    }
                }
                if (KeyState.down) {
                    cursorRow++;
                    if (cursorRow > 4) {
                        cursorRow = 4;
                    }
                }
                if (KeyState.fire) {
                    enterLevel();
                }
                if (KeyState.back) {
                    openSizeMenu();
                    break;
                }
                break;
            case 15:
                // Up and down keep the size in 0..4 and refresh the solved-count label.
                if (KeyState.up) {
                    selectedSize--;
                    if (selectedSize < 0) {
                        selectedSize = 0;
                    }
                    updateLevelLabel();
                }
                if (KeyState.down) {
                    selectedSize++;
                    if (selectedSize > 4) {
                        selectedSize = 4;
                    }
                    updateLevelLabel();
                }
                // Fire opens the grid for this size with the cursor on its first level.
                if (KeyState.fire) {
                    cursorCol = 0;
                    cursorRow = 0;
                    layoutBoard();
                }
                if (KeyState.back) {
                    initView();
                    break;
                }
                break;
            case 16:
                // Back closes the continue prompt; continueShown stays set, so the prompt does not
                // return for this level.
                if (KeyState.back) {
                    this.screenState = 1;
                }
                break;
            default:
                break;
        }
    }

    public final void onShow() {
    }

    /**
     * Restarts the current level and allows the continue prompt to appear again.
     */
    private void startLevel() {
        continueShown = 0;
        board.reset();
        this.screenState = 1;
    }

    /**
     * Replaces both the current scene and the pause scene with a new main menu, so this screen is
     * no longer shown.
     */
    private static void initView() {
        MainCanvas.currentScene = MainCanvas.pauseScene = new MainMenu(canvas);
    }

    private void updateScore() {
        // Shift binds looser than subtraction, so this is (width - digitWidth * digits) / 2; "37"
        // with 10-pixel digits on a 240-pixel-wide screen gives 110, and 42 pixels further left on
        // a 128-pixel-wide screen.
        scoreText = Integer.toString(this.pieceTotal);
        scoreX = Screen.width - ScreenRenderer.numberSizes[0][0] * scoreText.length() >> 1;
        if (Screen.width == 128) {
            scoreX -= 42;
        }
        ScreenRenderer.setScrollText(GameData.coins);
    }

    private static void moveStripes() {
        // Each stripe moves by its speed and reverses once it passes either screen edge, so it
        // ends up to one step outside the screen before turning back.
        for (int i = 0; i < stripeCount; i++) {
            stripes[i][1] += stripes[i][3];
            if (stripes[i][1] < 0) {
                stripes[i][3] = -stripes[i][3];
            } else if (stripes[i][1] > Screen.width) {
                stripes[i][3] = -stripes[i][3];
            }
        }
    }

    private void moveBubbles() {
        for (int i = 0; i < this.bubbleCount; i++) {
            this.bubbles[i][2] += this.bubbles[i][3];
            // Reverse once the swing leaves the +/-5 range.
            if (Math.abs(this.bubbles[i][2] >> 2) > 5) {
                this.bubbles[i][3] = -this.bubbles[i][3];
            }
        }
    }

    @Override
    public final void pointerPressed(int x, int y) {
        if (ScreenRenderer.isRightHit(x, y)) {
            KeyState.confirm = true;
            KeyState.back = false;
            handleInput();
            return;
        }
        if (ScreenRenderer.isLeftHit(x, y)) {
            KeyState.confirm = false;
            KeyState.back = true;
            handleInput();
            return;
        }
        switch (this.screenState) {
            case 1:
                // Remembers the touched cell as the drag anchor, taps the board and starts a
                // gesture that later drags and the release continue.
                if (board.containsPoint(x, y)) {
                    cursorX = board.columnAt(x);
                    cursorY = board.rowAt(y);
                    board.handleTap();
                    touchActive = true;
                }
                break;
            case 13:
                // The row is the offset divided by the row pitch; with top 126 and pitch 22, a
                // touch at y 160 gives row 1, which restarts the level.
                if (y > this.menuTop && y < this.menuTotalHeight + this.menuTop) {
                    menuSelection = (y - this.menuTop) / this.menuItemHeight;
                    activateMenuItem();
                }
                break;
            case 14:
                // A touch inside the grid selects the cell under it, clamped to 0..4 to absorb
                // rounding, and opens that level at once.
                if (x > this.boardX && x < this.boardX + boardWidth &&
                        y > this.boardY && y < this.boardY + boardHeight) {
                    cursorCol = (x - this.boardX) / cellWidth;
                    cursorRow = (y - this.boardY) / cellHeight;
                    if (cursorCol > 4) {
                        cursorCol = 4;
                    }
                    if (cursorRow > 4) {
                        cursorRow = 4;
                    }
                    enterLevel();
                }
                break;
            case 15:
                if (selectRowAt(y)) {
                    touchActive = true;
                }
                break;
            default:
                break;
        }
    }

    private boolean selectRowAt(int y) {
        // Points on the list's top or bottom edge or outside it are rejected, so the row found is
        // always 0..4.
        if (y <= this.boardY || y >= this.boardY + listHeight) {
            return false;
        }
        // With the list top at 100 and rows of 24, y 150 gives row 2, "7 X 7"; the label is
        // rebuilt only when the row changes.
        selectedSize = (y - this.boardY) / rowHeight;
        if (lastSize != selectedSize) {
            lastSize = selectedSize;
            updateLevelLabel();
        }
        return true;
    }

    @Override
    public final void pointerDragged(int x, int y) {
        switch (this.screenState) {
            case 1:
                if (!touchActive) {
                    return;
                }
                if (board.containsPoint(x, y)) {
                    hoverX = board.columnFromX(x);
                    hoverY = board.rowFromY(y);
                    // The anchor moves only when the board accepts the move, so a blocked move
                    // keeps the old cell and a later drag can try again.
                    if (hoverX == cursorX && hoverY == cursorY) {
                        return;
                    }
                    if (hoverY - 1 == cursorY && hoverX == cursorX) {
                        if (board.moveDown()) {
                            cursorX = hoverX;
                            cursorY = hoverY;
                        }
                    } else if (hoverY + 1 == cursorY && hoverX == cursorX) {
                        if (board.moveUp()) {
                            cursorX = hoverX;
                            cursorY = hoverY;
                        }
                    } else if (hoverX - 1 == cursorX && hoverY == cursorY) {
                        if (board.moveRight()) {
                            cursorX = hoverX;
                            cursorY = hoverY;
                        }
                    } else if (hoverX + 1 == cursorX && hoverY == cursorY) {
                        if (board.moveLeft()) {
                            cursorX = hoverX;
                            cursorY = hoverY;
                        }
                    }
                }
                break;
            case 15:
                // Dragging over the size list keeps the highlight under the finger.
                if (touchActive) {
                    selectRowAt(y);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void pointerReleased(int x, int y) {
        switch (this.screenState) {
            case 1:
                if (touchActive) {
                    board.handleTap();
                    touchActive = false;
                }
                break;
            case 15:
                if (touchActive) {
                    if (selectRowAt(y)) {
                        layoutBoard();
                        cursorCol = 0;
                        cursorRow = 0;
                    }
                    // The gesture ends even when the release falls outside the list, which leaves
                    // the selector open.
                    touchActive = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Size 2 with column 1 and row 3 gives 50 + 16 = 66; loading clears the continue prompt count
     * and starts play.
     */
    private void enterLevel() {
        levelIndex = (selectedSize * 25) + (cursorCol + (cursorRow * 5));
        board.loadLevel(levelIndex);
        continueShown = 0;
        this.screenState = 1;
    }

    /**
     * Moves bounceOffset toward zero by bounceVelocity and stops when it reaches or passes zero;
     * starting at 0 with velocity -10, it reaches -10 and stops in the same call.
     */
    private void updateBounce() {
        if (this.bounceVelocity != 0) {
            if (this.bounceVelocity > 0) {
                this.bounceDirection = 1;
                this.bounceOffset += this.bounceVelocity;
                if (this.bounceOffset >= 0) {
                    this.bounceVelocity = 0;
                }
            } else {
                this.bounceDirection = -1;
                this.bounceOffset += this.bounceVelocity;
                if (this.bounceOffset <= 0) {
                    this.bounceVelocity = 0;
                }
            }
            // When the bounce ends, every piece's offset is reset to 0.
            if (this.bounceVelocity == 0) {
                for (int i = 0; i < this.pieces.size(); i++) {
                    this.currentPiece = (Tile) this.pieces.elementAt(i);
                    this.currentPiece.setOffset(0);
                }
            }
        }
    }

    /**
     * With an upgrade the offset falls by 2 to a floor of 0; without one it rises by 2 until it
     * reaches the screen height, and it can end one pixel past an odd height.
     */
    private static void scrollToward() {
        if (GameData.upgrades > 0) {
            if (shakeOffset <= 0) {
                shakeOffset = 0;
                return;
            } else {
                shakeOffset -= 2;
                return;
            }
        }
        if (shakeOffset >= Screen.height) {
            return;
        }
        shakeOffset += 2;
    }

    /**
     * Public entry that lets code outside this class open the pause menu.
     */
    public final void openMenuPanel() {
        openMenu();
    }

    private void activateMenuItem() {
        // Resume returns to play, restart resets the current level, and menu leaves for the main
        // menu.
        if (menuSelection == 0) {
            screenState = 1;
        } else if (menuSelection == 1) {
            startLevel();
            screenState = 1;
        } else if (menuSelection == 2) {
            initView();
        } else if (menuSelection == 3) {
            // Toggling music also rebuilds item 3, since ON and OFF change its width and so its
            // centring and selector positions.
            Settings.musicOn = !Settings.musicOn;
            App.player.setEnabled(Settings.musicOn);
            App.player.play(0, -1);
            menuItems[3] = App.texts.get("MUSIC").toUpperCase() + " " + (Settings.musicOn ? App.texts.get("ON").toUpperCase() : App.texts.get("OFF").toUpperCase());
            menuX[3] = (Screen.width - TextRenderer.stringWidth(menuItems[3], 0)) >> 1;
            menuBounds[3][0] = menuX[3] - (ScreenRenderer.menuSelWidth << 1);
            menuBounds[3][1] = menuX[3] + TextRenderer.stringWidth(menuItems[3], 0) + ScreenRenderer.menuSelWidth;
        }
    }

    private void openSizeMenu() {
        // The size selectors sit wider than in the pause menu: three selector widths before the
        // label and two past its end.
        this.sizeLabelX = new int[this.sizeNames.length];
        this.sizeButtonX = new int[this.sizeNames.length][2];
        for (int i = 0; i < this.sizeNames.length; i++) {
            this.sizeLabelX[i] = (Screen.width - TextRenderer.stringWidth(this.sizeNames[i], 0)) >> 1;
            this.sizeButtonX[i][0] = this.sizeLabelX[i] - (ScreenRenderer.menuSelWidth * 3);
            this.sizeButtonX[i][1] = this.sizeLabelX[i] + TextRenderer.stringWidth(this.sizeNames[i], 0) + (ScreenRenderer.menuSelWidth << 1);
        }
        highlightOffset = -1 + (TextRenderer.lineHeight(0) - ScreenRenderer.menuSelHeight >> 1);
        rowHeight = TextRenderer.lineHeight(0) + ScreenRenderer.logoSpacing;
        // Five rows of size names, used by selectRowAt for hit tests.
        listHeight = 5 * rowHeight;
        // boardY is reused as the list top, and layoutBoard overwrites it with the grid top, so
        // this runs again each time the selector opens.
        this.boardY = ScreenRenderer.finalLogoY + (ScreenRenderer.logoHeight >> 1) + TextRenderer.lineHeight(0);
        updateLevelLabel();
        this.screenState = 15;
    }

    private void updateLevelLabel() {
        messageBuffer.setLength(0);
        // Shows the solved levels of the chosen world out of 25, for example "7 | 25", centred on
        // the screen.
        messageBuffer.append(Integer.toString(GameData.starsPerWorld[selectedSize]));
        messageBuffer.append(" | ");
        messageBuffer.append(Integer.toString(25));
        this.messageX = (Screen.width - TextRenderer.stringWidth(messageBuffer.toString(), 0)) >> 1;
    }

    private void layoutBoard() {
        this.cellGap = 1;
        this.tileSpacing = 2;
        // Centres the grid: a 240-pixel-wide screen with 40-pixel cells and 1-pixel gaps gives
        // (240 - 200 - 4) / 2 = 18.
        this.boardX = (Screen.width - (this.boardCols * ScreenRenderer.lvlSelWidth) - ((this.boardCols - 1) * this.cellGap)) >> 1;
        this.boardY = (Screen.height - (this.boardRows * ScreenRenderer.lvlSelHeight) - ((this.boardRows - 1) * this.cellGap)) >> 1;
        boardWidth = (5 * ScreenRenderer.lvlSelWidth) + (4 * this.cellGap);
        boardHeight = (5 * ScreenRenderer.lvlSelHeight) + (4 * this.cellGap);
        // Touch cells are the grid extent divided by five, so each includes its share of the gaps:
        // 204 / 5 = 40.
        cellWidth = boardWidth / 5;
        cellHeight = boardHeight / 5;
        // Centres either one icon or three icons with their spacing across the cell width.
        this.tileOffsetX = useCompactIcons
                ? ((ScreenRenderer.lvlSelWidth - (ScreenRenderer.menuSelWidth)) >> 1)
                : ((ScreenRenderer.lvlSelWidth - (ScreenRenderer.menuSelWidth * 3) - (2 * this.tileSpacing)) >> 1);
        this.tileOffsetY = ScreenRenderer.lvlSelHeight - (ScreenRenderer.menuSelHeight << 1);
        // Centres the digit height in the cell, then lifts it by a quarter digit height.
        this.numberY = ((ScreenRenderer.lvlSelHeight - ScreenRenderer.numberSizes[0][1]) >> 1) - (ScreenRenderer.numberSizes[0][1] >> 2);
        this.numberX1 = (ScreenRenderer.lvlSelWidth - ScreenRenderer.numberSizes[0][0]) >> 1;
        this.numberX2 = ((ScreenRenderer.lvlSelWidth - (ScreenRenderer.numberSizes[0][0] << 1)) - ScreenRenderer.fontSpacing) >> 1;
        this.numberX3 = ((ScreenRenderer.lvlSelWidth - (ScreenRenderer.numberSizes[0][0] * 3)) - (ScreenRenderer.fontSpacing << 1)) >> 1;
        worldIndex = selectedSize;
        // Sizes 0 and 1 use frame 1, sizes 2 and 3 use frame 0, and size 4 uses frame 2.
        if (selectedSize < 2) {
            levelTile = 1;
        } else if (selectedSize < 4) {
            levelTile = 0;
        } else if (selectedSize < 6) {
            levelTile = 2;
        }
        touchActive = false;
        // Maps sizes 0..4 to grids of 5, 6, 7, 8 and 10, matching the labels in sizeNames.
        ScreenRenderer.loadGrid(selectedSize == 0 ? 5 : selectedSize == 1 ? 6 : selectedSize == 2 ? 7 : selectedSize == 3 ? 8 : 10);
        this.screenState = 14;
    }
}
