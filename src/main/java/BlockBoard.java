/*
 * Runs a falling-block game on a 9x9 grid for a Java ME LCDUI screen. Rows of blocks spawn above
 * the board and fall together, the player character moves sideways to dodge or climb them, settled
 * solid blocks add to the score, and money blocks and creatures add coins. update(dt) advances one
 * tick and paint(g) draws whatever the static state selects: 1 playing, 0 game over, 2 quit. Board
 * data sits in static arrays shared by all instances, grid[col][row] for settled cells and
 * blocks[col] for the one falling row, with 999 meaning empty and 6 money. initLevel must run
 * before update or paint, because both divide by CELL_W and CELL_H, which it sets from Screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class BlockBoard {
    /**
     * Game mode: 1 while playing, 0 after game over (burst, then panel), 2 once a quit is
     * requested; isQuit reports 2.
     */
    private static int state;
    /**
     * Sideways step per tick in 4-bit fixed point; updatePlayerFall drops the player four times
     * this per tick and snapToCeiling climbs by it.
     */
    private static int moveSpeed = 40;
    private static int boardX = 0;
    private static int boardRight = 0;
    /**
     * Pixel y where each new falling row starts, five cells above Screen.boardTop; it moves down a
     * row with each scroll while the board is not low.
     */
    private static int rowY;
    private static int maxFallSpeed;
    /**
     * Fixed-point step added to fixedY every tick; it starts at 7*CELL_W/3 and grows by 2 per
     * spawned row up to maxFallSpeed, three times the start value (CELL_W 24 gives 56, so 3.5 px
     * per tick, capped at 168).
     */
    private static int fallSpeed;
    private static int CELL_W;
    private static int CELL_H;
    /**
     * pixelY and fixedY are the shared y of the whole falling row in pixels and in fixed point;
     * rowLimit is the pixel y the row's bottom must reach before the next landing check.
     */
    private int pixelY;
    private int fixedY;
    private int rowLimit;
    /**
     * True on ticks where the falling row crosses rowLimit; only then do blocks try to settle into
     * the grid.
     */
    private boolean rowTick = false;
    private static int debrisMax = 20;
    /**
     * One falling slot per column: [x, y, type], where type 999 marks an empty slot.
     */
    private static int[][] blocks = new int[9][3];
    /**
     * Settled cells indexed [column][row], row 0 at Screen.boardTop; 999 is empty, 6 money, lower
     * values solid block types.
     */
    private static int[][] grid = new int[9][9];
    /**
     * Ring buffer of landing effects: [0] animation counter or -9999 when free, [1] x, [2] y in
     * board pixels; debrisNext wraps back to 0 after the last slot, overwriting the oldest entry.
     */
    private static int[][] debris = new int[debrisMax][4];
    private static int debrisNext = 0;
    /**
     * Pairs of [weight, column] that spawnWave and spawnRow sort in descending weight to pick the
     * columns that get a block.
     */
    private static int[][] columnOrder = new int[9][2];
    /**
     * Pixel x of each column's left and right edge, filled once per level from boardX and CELL_W.
     */
    private static int[] cellRight = new int[9];
    private static int[] cellLeft = new int[9];
    /**
     * Top of each row as an offset from Screen.boardTop, i.e. row*CELL_H.
     */
    private static int[] rowTop = new int[9];
    /**
     * Cloud positions, placed only for theme 2 and parked at -9999 otherwise; each scroll moves
     * them down with the board.
     */
    private static int[][] clouds = new int[12][2];
    /**
     * Per flake: [0] type or -9999, [1] x, [2] y in half pixels, [3] speed in half pixels per
     * tick.
     */
    private static int[][] snowflakes = new int[15][5];
    /**
     * Only [i][2] is touched here: each scroll that moves boardTop adds three quarters of a row to
     * it.
     */
    private static int[][] smoke = new int[3][4];
    private static int fallCol;
    private static int fallRow;
    private static int score;
    /**
     * Falling blocks still in the current row; placeBlock and money pickup count it down, and at
     * zero applyGravity spawns the next row or starts a scroll.
     */
    private int blockCount;
    /**
     * scrollY animates 0..CELL_H during a scroll; scrollStep is CELL_H/5, so CELL_H 20 scrolls 4
     * px a tick and finishes in five ticks.
     */
    private int scrollY;
    private int scrollStep;
    /**
     * Non-zero while a one-row scroll is in progress.
     */
    private int stalled;
    /**
     * Grid row tested for being full before each new row spawns; it starts at 8, the bottom row,
     * and each scroll that moves boardTop lowers it by one.
     */
    private int lane;
    /**
     * Latched true by held keys in update and only cleared by clearKeys, so a move continues until
     * the caller resets them.
     */
    private boolean leftHeld = false;
    private boolean rightHeld = false;
    /**
     * Set by snapToCeiling when the player climbs a block; updatePlayerFall skips one fall step
     * for it and then clears it.
     */
    private boolean pinned = false;
    /**
     * playerX and playerY are the sprite's centre in pixels; the Fix pair is the working
     * fixed-point position and the Fixed pair the last committed copy.
     */
    private int playerX;
    private int playerY;
    private int playerXFixed;
    private int playerYFixed;
    private int playerXFix;
    private int playerYFix;
    /**
     * Collision box is half the frame wide and the full frame high; playerHalfW is thus a quarter
     * of the frame width.
     */
    private int playerBoxW;
    private int playerBoxH;
    private int playerHalfW;
    private int playerHalfH;
    /**
     * Cell under the player's centre, recomputed on each sideways step; spawnWave also gives
     * moveCol's column extra weight.
     */
    private int moveCol;
    private int moveRow;
    /**
     * Drawing offsets from the centre to the sprite's top-left; cursorOffW, a tenth of the frame
     * width, narrows the span applyGravity tests against falling blocks.
     */
    private int cursorOffX;
    private int cursorOffY;
    private int cursorOffW;
    private int playerScreenX;
    private int playerScreenY;
    private int targetCol;
    /**
     * Sprite transform for the player: TRANS_NONE after moving left, TRANS_MIRROR after moving
     * right.
     */
    private int facing;
    private int hudY;
    private int boardEnd;
    private int playerLeftCol;
    private int playerRightCol;
    private int playerCol;
    /**
     * Hides the player once the round ends and stops placeBlock from refreshing scoreText.
     */
    private boolean hidden = false;
    /**
     * Set when a solid falling block pushes the player sideways; any later landing then ends the
     * round, and only initLevel clears it.
     */
    private boolean bumped = false;
    /**
     * Score as drawn, at least two digits; onGameOver parses it back into an int for the best
     * score.
     */
    private String scoreText = "00";
    private int scoreTextX;
    private int scoreTextY;
    private int animFrame;
    private int animTick;
    private int theme = 0;
    /**
     * overPhase is 1 while the four-frame burst plays after game over and 0 once the panel shows;
     * overTimer paces the frames at 100 ms.
     */
    private int overTimer;
    private int overFrame;
    private int overPhase;
    /**
     * Score popups: [x, y, amount]; a y below 0 (parked at -99) marks a free slot.
     */
    private int[][] popups = new int[3][3];
    /**
     * Game-over sound gate: idleTimer collects elapsed ms, fillCount counts ticks after the burst
     * up to fillTarget, and idleDone stops a second play.
     */
    private int idleTimer = 0;
    private int idleDone = 0;
    private int fillCount = 0;
    private int fillTarget = 4;
    private int gridDrawX;
    private int gridDrawY;
    private int spawnCol;
    /**
     * Layout of the game-over panel set by onGameOver: box x, number of middle box segments,
     * running y, and the vertical gap between parts.
     */
    private int titleX;
    private int titleRows;
    private int titleY;
    private int titleGap;
    private String bestText;
    /**
     * Horizontal span for snowflakes, narrowed to leave out the top corner images when they exist.
     */
    private int snowMinX;
    private int snowSpan;
    /**
     * Pixel y of the board's bottom edge; scrolls move it down with the board until the board is
     * low.
     */
    private int boardBottom = 0;
    private int lineSpeed = 1; // pixels per popup frame
    private int skyEdgeX;
    /**
     * Creature size defaults; initLevel replaces them with the loaded creature image's size.
     */
    private int spriteW = 10;
    private int spriteH = 15;
    private int spriteHalfW = spriteW >> 1;
    private int spriteHalfH = spriteH >> 1;
    private int maxSprites = 5;
    /**
     * Creature slots: [0] x, [1] y, [2] horizontal speed, [3] vertical speed, [4] catch range, [6]
     * frame or -9999 when free, [7] bounce step, [8] bounce offset, [9] bounce accumulator,
     * [10]/[11] fixed-point x/y, [12] 1 until it lands, [13] 1 while riding a falling block.
     */
    private int[][] sprites = new int[maxSprites][14];
    /**
     * Live creatures; clearBlock pays one extra coin for each.
     */
    private int spriteCount = 0;
    private int spriteSlot;
    private int spriteLeftCol;
    private int spriteRightCol;
    private int spriteCol;
    private int spriteRow;
    private int spriteCell;
    private int floorY;
    private int spriteX;
    private int spriteY;
    private int spriteDx;
    private int spriteDy;
    /**
     * Fixed-point shift for creature positions and speeds: 4 bits, 16 units per pixel.
     */
    private int spriteShift = 4;
    /**
     * Centre x of the player's column, the point creatures walk toward.
     */
    private int spriteCenterX;
    /**
     * Frame of the direction indicator: 1 after left is pressed, 0 after right.
     */
    private int moveDir = 0;
    private int sparkleFrame = 0;
    private int sparkleTick = 0;
    /**
     * Background images drawn by drawScene; bubbles has room for 40 entries of [x, y, kind], more
     * than the 10, 20 or 15 that initLevel sets.
     */
    private int bubbleCount = 20;
    /**
     * Decoration positions: [0] ground image, [1] tank image, [2] tank sprite drawn inside it.
     */
    private int[][] hudPos = new int[3][2];
    private int[][] bubbles = new int[bubbleCount << 1][3];
    /**
     * Tank sway: waveAcc moves by drift (±1) each tick and waveOffset is half of it, so the tank
     * shifts a pixel every second tick.
     */
    private int drift = -1;
    private int waveAcc = 0;
    private int waveOffset = 0;
    /**
     * Tank sprite frame, ping-ponging 0..4 every 250 ms in the direction of bobDir.
     */
    private int bobFrame = 0;
    private int bobTick = 0;
    private int bobDir = 1;
    /**
     * A 6x6 grid of background cells; visited marks the cells already holding a theme-1 bubble so
     * no two share one.
     */
    private int bgCols = 6;
    private int bgRows = 6;
    private int colW;
    private int rowH;
    private int[] visited = new int[bgCols * bgRows];

    /**
     * Draws one frame back to front for the current state, then the shared bottom bars, direction
     * indicator, soft-key icons, held arrows and coin counter. It also updates moveDir from
     * KeyState, so the indicator follows the last key pressed.
     */
    final void paint(Graphics g) {
        if (state == 1) {
            // Once the board is low its geometry stops moving and grid rows shift instead, so the
            // scenery and the column overlay ignore scrollY while the grid still uses it.
            drawScene(g, isBoardLow() ? 0 : scrollY);
            // Sprites go behind the blocks.
            drawSprites(g, scrollY);
            // The settled blocks of the grid.
            drawGrid(g, scrollY);
            drawDebris(g, scrollY);
            // The player goes on top.
            drawCursor(g, playerX, playerY + scrollY);
            // drawColumns paints white over everything above the spawn line, so it must follow the
            // grid, debris and player.
            drawColumns(g, isBoardLow() ? 0 : scrollY);
            drawSnow(g);
            drawTopBar(g);
        } else if (state == 0) {
            drawScene(g, scrollY);
            drawGrid(g, scrollY);
            drawDebris(g, scrollY);
            drawCursor(g, playerX, playerY + scrollY);
            drawColumns(g, isBoardLow() ? 0 : scrollY);
            drawSnow(g);
            drawTopBar(g);
            // During the burst the effect is drawn at the player's position; once overPhase is 0
            // the panel below replaces it.
            if (overPhase != 0) {
                GameAssets.burstSprite.setFrame(overFrame);
                GameAssets.burstSprite.setPosition(playerX - GameAssets.burstOffsetX, playerY - GameAssets.burstOffsetY);
                GameAssets.burstSprite.paint(g);
            }
            drawScoreText(g);
            // Game-Over-Panel
            if (overPhase == 0) {
                // The panel stacks caption, image and a score box top to bottom, each separated by
                // titleGap; titleY tracks the running y.
                GameAssets.drawPanel(g, GameAssets.panelY);
                titleY = GameAssets.panelY + titleGap;
                GameAssets.paintCaption(g, titleY);
                titleY += GameAssets.captionHeight + titleGap;
                g.drawImage(GameAssets.panelImage, (Screen.width - GameAssets.panelImageWidth) >> 1, titleY, 0);
                titleY += GameAssets.panelImageHeight + titleGap;
                int boxY = titleY, boxX = titleX;

                // The box is a left cap (frame 0), titleRows middle pieces (frame 1) and a right
                // cap (frame 2), each boxSegmentWidth wide, starting at titleX.
                GameAssets.boxSprite.setFrame(0);
                GameAssets.boxSprite.setPosition(boxX, boxY);
                GameAssets.boxSprite.paint(g);
                boxX += GameAssets.boxSegmentWidth;

                for (int j = 0; j < titleRows; j++) {
                    GameAssets.boxSprite.setFrame(1);
                    GameAssets.boxSprite.setPosition(boxX, boxY);
                    GameAssets.boxSprite.paint(g);
                    boxX += GameAssets.boxSegmentWidth;
                }
                GameAssets.boxSprite.setFrame(2);
                GameAssets.boxSprite.setPosition(boxX, boxY);
                GameAssets.boxSprite.paint(g);
                // Centres the best-score text horizontally on the screen and vertically inside the
                // box.
                TextRenderer.drawString(g, (Screen.width - TextRenderer.stringWidth(bestText, 0)) >> 1, boxY + ((GameAssets.boxHeight - TextRenderer.lineHeight(0)) >> 1), bestText, 0);
            }
        } else if (state == 2) {
            drawScene(g, scrollY);
            drawGrid(g, scrollY);
            drawCursor(g, playerX, playerY + scrollY);
            drawColumns(g, isBoardLow() ? 0 : scrollY);
            drawSnow(g);
            drawPopups(g);
            drawTopBar(g);
        }

        g.drawImage(GameAssets.bottomBar, (Screen.width - GameAssets.bottomBarWidth) >> 1, Screen.height - GameAssets.bottomBarHeight, 0);
        g.drawImage(GameAssets.controlBar, (Screen.width - GameAssets.controlBarWidth) >> 1, Screen.height - GameAssets.controlBarHeight, 0);

        // Right is checked last, so with both keys down the indicator shows frame 0.
        if (KeyState.left) {
            moveDir = 1;
        }
        if (KeyState.right) {
            moveDir = 0;
        }

        GameAssets.directionSprite.setFrame(moveDir);
        GameAssets.directionSprite.setPosition((Screen.width - GameAssets.directionSpriteWidth) >> 1, Screen.height - GameAssets.controlBarHeight);
        GameAssets.directionSprite.paint(g);

        // The game-over screen shows two soft-key icons, other states one.
        if (state == 0) {
            GameAssets.drawLeftIcon(4, g);
            GameAssets.drawRightIcon(9, g);
        } else {
            GameAssets.drawLeftIcon(1, g);
        }
        // Drawn after the bars so the score sits on top of them.
        drawScoreText(g);
        // Arrow insets from the screen's bottom corners. Widths not listed keep 0 for both.
        int insetX = 0, insetY = 0;
        if (Screen.width == 240) {
            insetX = 0;
            insetY = 0;
        } else if (Screen.width == 208) {
            insetX = 56;
            insetY = 10;
        } else if (Screen.width == 176) {
            insetX = 22;
            insetY = 14;
        } else if (Screen.width == 220) {
            insetX = 62;
            insetY = 10;
        } else if (Screen.width == 128) {
            insetX = 16;
            insetY = 10;
        } else if (Screen.width == 320) {
            if (Screen.height > 250) {
                insetX = 42;
                insetY = 25;
            } else {
                insetX = 94;
                insetY = 14;
            }
        } else if (Screen.width == 360) {
            insetX = 16;
            insetY = 10;
        } else if (Screen.width == 480) {
            insetX = 62;
            insetY = 37;
        }
        // Left arrow is inset from the left edge and the right one mirrored from the right edge by
        // the same amount.
        int flx = 0, frx = Screen.width - GameAssets.arrowWidth;
        // The arrows follow the latched held flags, not the raw keys, so they stay visible until
        // clearKeys runs.
        if (leftHeld) {
            GameAssets.arrowSprite.setFrame(0);
            GameAssets.arrowSprite.setPosition(flx + insetX, Screen.height - GameAssets.arrowHeight - insetY);
            GameAssets.arrowSprite.paint(g);
        }

        if (rightHeld) {
            GameAssets.arrowSprite.setFrame(1);
            GameAssets.arrowSprite.setPosition(frx - insetX, Screen.height - GameAssets.arrowHeight - insetY);
            GameAssets.arrowSprite.paint(g);
        }
        drawHud(g);
    }

    /**
     * Draws each live creature centred on its x, raised by its bounce offset [8] so it appears to
     * hop.
     */
    private void drawSprites(Graphics g, int offset) {
        for (int i = 0; i < maxSprites; i++) {
            if (sprites[i][6] != -9999) {
                GameAssets.creatureSprite.setFrame(sprites[i][6]);
                GameAssets.creatureSprite.setPosition(sprites[i][0] - spriteHalfW, sprites[i][1] - sprites[i][8] - spriteHalfH + offset);
                GameAssets.creatureSprite.paint(g);
            }
        }
    }

    /**
     * Ends the round once: the state check stops further landings in the same tick from repeating
     * it. It updates the best score, lays out the panel and switches to state 0 with the burst
     * running.
     */
    private void onGameOver() {
        if (state == 1) {
            idleTimer = 0;
            idleDone = 0;
            hidden = true;
            overPhase = 1;
            // scoreText holds score with a leading zero under 10, so "07" parses to 7.
            int reached = Integer.parseInt(scoreText);
            if (GameState.bestScore < reached) {
                GameState.bestScore = reached;
            }
            GameAssets.setCaption(App.texts.get("GAME_OVER").toUpperCase(), 22);
            // Subtraction binds tighter than >>, so the space left after two caption heights and
            // the image is split into quarters.
            titleGap = GameAssets.panelHeight - (GameAssets.captionHeight << 1) - GameAssets.panelImageHeight >> 2;
            // Centres the panel between the top of the screen and the floor surface.
            GameAssets.panelY = floorTop() - GameAssets.panelHeight >> 1;
            titleRows = 4;
            // The box is titleRows + 2 segments wide, six with four middle pieces, and this
            // centres it on the screen.
            titleX = Screen.width - (titleRows + 2) * GameAssets.boxSegmentWidth >> 1;
            bestText = "BEST: " + GameState.bestScore;
            state = 0;
        }
    }

    /**
     * Stops at the first flake marked -9999; themes other than 2 mark every flake, so nothing is
     * drawn for them.
     */
    private static void drawSnow(Graphics g) {
        for (int i = 0; i < 15; i++) {
            if (snowflakes[i][0] == -9999) {
                return;
            }
            GameAssets.snowSprite.setFrame(snowflakes[i][0]);
            // y is stored in half pixels, so it is halved for drawing.
            GameAssets.snowSprite.setPosition(snowflakes[i][1], snowflakes[i][2] >> 1);
            GameAssets.snowSprite.paint(g);
        }
    }

    /**
     * Fills the theme's background colour, then draws background images, the floor band, the tank
     * decoration, the ground image and the walls at both sides of the board; offset is the current
     * scroll offset.
     */
    private void drawScene(Graphics g, int offset) {
        if (theme == 0) {
            g.setColor(7463909);
        } else if (theme == 1) {
            g.setColor(7463909);
        } else if (theme == 2) {
            g.setColor(6476498);
        }
        g.fillRect(0, 0, Screen.width, Screen.height);
        for (int i = 0; i < bubbleCount; i++) {
            if (bubbles[i][2] == 0) {
                if (GameAssets.bgImage0 != null) {
                    g.drawImage(GameAssets.bgImage0, bubbles[i][0], bubbles[i][1], 0);
                }
            } else if (bubbles[i][2] == 1) {
                if (GameAssets.bgImage1 != null) {
                    g.drawImage(GameAssets.bgImage1, bubbles[i][0], bubbles[i][1], 0);
                }
            } else if (bubbles[i][2] == 2 && GameAssets.bgImage2 != null) {
                g.drawImage(GameAssets.bgImage2, bubbles[i][0], bubbles[i][1], 0);
            }
        }
        int floorOffset = offset;
        if (isBoardLow()) {
            floorOffset = 0;
        }
        g.setColor(2730681);
        // The floor band starts a quarter floor tile above boardBottom, the same y floorTop
        // returns.
        g.fillRect(0, boardBottom + floorOffset - (GameAssets.floorTileHeight >> 2), Screen.width, GameAssets.bottomBarHeight);
        int decorOffset = offset;
        if (isBoardLow()) {
            decorOffset = 0;
        }
        if (GameAssets.tankImage != null) {
            // The tank follows the scroll at half speed and sways horizontally by waveOffset.
            g.drawImage(GameAssets.tankImage, boardX + hudPos[1][0] + waveOffset, hudPos[1][1] + (decorOffset >> 1), 0);
        }
        if (GameAssets.tankSprite != null) {
            GameAssets.tankSprite.setFrame(bobFrame);
            GameAssets.tankSprite.setPosition(boardX + hudPos[2][0] + waveOffset, hudPos[2][1] + (decorOffset >> 1));
            GameAssets.tankSprite.paint(g);
        }
        g.drawImage(GameAssets.groundImage, hudPos[0][0], hudPos[0][1] + decorOffset, 0);
        // Walls sit just left of column 0 and just right of column 8, their top one cell above
        // boardBottom.
        GameAssets.drawWall(g, boardX - GameAssets.wallWidth, boardBottom - CELL_H + offset);
        GameAssets.drawWall(g, boardX + 9 * CELL_W, boardBottom - CELL_H + offset);
    }

    private static void drawTopBar(Graphics g) {
        if (GameAssets.topLeftImage != null) {
            g.drawImage(GameAssets.topLeftImage, 0, 0, 0);
            g.drawImage(GameAssets.topRightImage, Screen.width - GameAssets.topImageWidth, 0, 0);
        }
    }

    /**
     * Pixel y of the floor's surface, a quarter floor tile above boardBottom.
     */
    public final int floorTop() {
        return boardBottom - (GameAssets.floorTileHeight >> 2);
    }

    // 999 is empty, 6 is money.
    private static void drawBlock(Graphics g, int x, int y, int type) {
        // Other types are frame indexes of the block sprite; money is a separate image drawn with
        // its own offset.
        if (type != 999) {
            if (type == 6) {
                g.drawImage(GameAssets.moneyImage, x + GameAssets.moneyOffsetX, y + GameAssets.moneyOffsetY, 0);
                return;
            }
            GameAssets.blockSprite.setFrame(type);
            GameAssets.blockSprite.setPosition(x, y);
            GameAssets.blockSprite.paint(g);
        }
    }

    /**
     * True once the grid's bottom edge reaches the screen bottom. With bottomBarHeight 30 and
     * CELL_H 20 the edge starts 40 px above it, so two scrolls make the board low; from then on
     * scrolling shifts grid rows in the array instead of moving boardTop.
     */
    private static boolean isBoardLow() {
        if (Screen.boardTop + 9 * CELL_H >= Screen.height) {
            return true;
        }
        return false;
    }

    /**
     * Walks rows top to bottom and columns left to right; grid is indexed [column][row], so the
     * loops read grid[c][r].
     */
    private void drawGrid(Graphics g, int offset) {
        gridDrawX = boardX;
        gridDrawY = Screen.boardTop + offset;
        for (int r = 0; r < 9; r++) {
            for (int c = 0; c < 9; c++) {
                drawBlock(g, gridDrawX, gridDrawY, grid[c][r]);
                gridDrawX += CELL_W;
            }
            gridDrawX = boardX;
            gridDrawY += CELL_H;
        }
    }

    /**
     * Draws the falling row, then covers the screen above the spawn line (rowY plus offset,
     * clamped at 0) with white and the sky edge image, hiding blocks and creatures still above it.
     */
    private void drawColumns(Graphics g, int offset) {
        int top;
        if ((top = rowY + offset) < 0) {
            top = 0;
        }
        for (int i = 0; i < 9; i++) {
            if (blocks[i][2] != 999) {
                drawBlock(g, blocks[i][0], blocks[i][1], blocks[i][2]);
                if (blocks[i][2] != 6) {
                    int bx = blocks[i][0];
                    int by = blocks[i][1];
                    // The sky edge image starts at top, so its visible rim begins a quarter of its
                    // height above it.
                    int edge = top - (GameAssets.skyEdgeHeight >> 2);
                    // In Settings.mode 5 a sparkle is drawn on solid falling blocks close to the
                    // sky edge; its timer advances once per such block per paint.
                    if (Settings.mode == 5 && by < edge + GameAssets.skyEdgeHeight + GameAssets.sparkleHeight) {
                        if (++sparkleTick > 8) {
                            sparkleTick = 0;
                            if (++sparkleFrame > 3) {
                                sparkleFrame = 0;
                            }
                        }
                        GameAssets.sparkleSprite.setFrame(sparkleFrame);
                        GameAssets.sparkleSprite.setPosition(bx, edge + GameAssets.sparkleHeight);
                        GameAssets.sparkleSprite.paint(g);
                    }
                }
            }
        }
        drawPopups(g);
        g.setColor(16777215);
        g.fillRect(0, 0, Screen.width, top);
        g.drawImage(GameAssets.skyEdgeImage, skyEdgeX, top, 0);
    }

    /**
     * Shows each popup with y 0 or more as a number with a coin icon just to its left.
     */
    private void drawPopups(Graphics g) {
        for (int i = 2; i >= 0; i--) {
            if (popups[i][1] >= 0) {
                GameAssets.drawDigits(g, Integer.toString(popups[i][2]), popups[i][0], popups[i][1], 2, 1);
                g.drawImage(GameAssets.coinIcon, popups[i][0] - GameAssets.coinIconWidth, popups[i][1] + 2, 0);
            }
        }
    }

    private void drawScoreText(Graphics g) {
        GameAssets.drawDigits(g, scoreText, scoreTextX, scoreTextY, 0, 0);
    }

    /**
     * Draws the player centred on (cx, cy) using GameState.activeCell as the frame.
     */
    private void drawCursor(Graphics g, int cx, int cy) {
        if (hidden) {
            return;
        }
        // Flip horizontal if moving right
        GameAssets.playerSprite.setTransform(facing);
        GameAssets.playerSprite.setFrame(GameState.activeCell);
        GameAssets.playerSprite.setPosition(cx - cursorOffX, cy - cursorOffY);
        GameAssets.playerSprite.paint(g);
        // The sprite is shared, so the transform is reset to keep it from carrying into other
        // draws.
        GameAssets.playerSprite.setTransform(Sprite.TRANS_NONE);
    }

    // ================================================================
    // INIT / SPAWN ROW
    // ================================================================
    final void startGame() {
        // Reloads the selected theme's assets before initLevel reads their sizes.
        theme = GameState.activeColumn;
        GameAssets.freeTheme();
        GameAssets.loadTheme(theme);
        initLevel();
    }

    /**
     * Resets a round for the current screen size and theme: board geometry, empty grid and debris,
     * a first falling row, a half-filled bottom row, speeds, player start, snow, creatures and
     * decorations. It leaves state at 1.
     */
    final void initLevel() {
        this.theme = GameState.activeColumn;
        CELL_W = Screen.cellWidth;
        CELL_H = Screen.cellHeight;
        // Leaves the bottom bar plus half a cell below the grid; boardBottom is the matching
        // bottom edge, so boardTop + 9*CELL_H equals boardBottom.
        Screen.boardTop = Screen.height - GameAssets.bottomBarHeight - (9 * CELL_H) - (CELL_H >> 1);
        boardBottom = Screen.height - GameAssets.bottomBarHeight - (CELL_H >> 1);
        // Centres the nine columns horizontally; boardRight is their right edge.
        boardRight = ((boardX = (Screen.width - (9 * CELL_W)) >> 1)) + (9 * CELL_W);
        for (int i = 0; i < 9; i++) {
            for (int j = 0; j < 9; j++) {
                grid[j][i] = 999;
            }
        }
        for (int i = 0; i < 9; i++) {
            cellLeft[i] = (i * CELL_W) + boardX;
            cellRight[i] = (i * CELL_W) + CELL_W + boardX;
        }

        debrisNext = 0;
        for (int i = 0; i < debrisMax; i++) {
            debris[i][0] = -9999;
        }
        for (int i = 0; i < 9; i++) {
            rowTop[i] = i * CELL_H;
        }
        lane = 8;
        blockCount = 0;
        stalled = 0;
        scrollY = 0;
        score = 0;
        // New rows start five cells above the grid and fall into it.
        rowY = Screen.boardTop - 5 * CELL_H;
        scrollStep = CELL_H / 5;
        boardEnd = 9 * CELL_H + Screen.boardTop;
        // spawnWave only runs in state 1, which a new round starts in.
        state = 1;
        spawnWave();
        // Each bottom cell gets a random block when Random.nextInt(100) is under 50 and stays
        // empty otherwise.
        for (int i = 0; i < 9; i++) {
            grid[i][8] = (Random.nextInt(100) < 50) ? randomBlockType(this.theme) : 999;
        }
        fallSpeed = (CELL_W * 7) / 3;
        maxFallSpeed = (fallSpeed * 6) / 2;

        for (int i = 2; i >= 0; i--) {
            popups[i][1] = -99;  // all hidden
        }
        updateScoreText();
        if (Screen.width == 128) {
            moveSpeed = 32;
        } else if (Screen.width == 176) {
            moveSpeed = CELL_W << 4 >> 3;
        } else if (Screen.width == 220) {
            moveSpeed = 32;
        } else if (Screen.width == 240) {
            moveSpeed = CELL_W << 4 >> 3;
        } else if (Screen.width == 320) {
            moveSpeed = CELL_W << 4 >> 3;
        } else if (Screen.width == 360) {
            moveSpeed = CELL_W << 4 >> 3;
        } else if (Screen.width == 480) {
            moveSpeed = CELL_W << 4 >> 3;
        }
        // Whatever the width branches chose, moveSpeed ends as 2*CELL_W in fixed point: CELL_W 24
        // gives 48, so 3 px sideways and 12 px of fall per tick.
        moveSpeed = (CELL_W * 6) / 3;
        GameAssets.playerWidth = GameAssets.playerFrameWidth;
        GameAssets.playerHeight = GameAssets.playerFrameHeight;
        cursorOffX = GameAssets.playerWidth >> 1;
        cursorOffY = GameAssets.playerHeight >> 1;
        cursorOffW = GameAssets.playerWidth / 10;
        // With a 32 px wide frame: cursorOffX 16, playerBoxW 16, playerHalfW 8, cursorOffW 3.
        playerBoxW = GameAssets.playerWidth >> 1;
        playerBoxH = GameAssets.playerHeight;
        playerHalfW = playerBoxW >> 1;
        playerHalfH = playerBoxH >> 1;
        // Spielerposition in Fixkomma
        playerXFix = (Screen.width >> 1) << 4;
        // The player starts centred horizontally, a quarter of the way down the screen, above the
        // board, and falls onto it.
        playerYFix = (Screen.height >> 2) << 4;
        playerXFixed = playerXFix;
        playerYFixed = playerYFix;
        playerX = playerXFix >> 4;
        playerY = playerYFix >> 4;
        // A negative tick count delays the first idle frame change to 750 ms.
        animTick = -500;
        pinned = false;
        hidden = false;
        bumped = false;

        // Clouds are scattered only for theme 2, partly above the screen; other themes park them
        // at -9999.
        for (int i = 0; i < 12; i++) {
            if (theme == 2) {
                clouds[i][0] = Random.nextInt(Screen.width);
                clouds[i][1] = Random.nextInt(Screen.height >> 1) - (Screen.height >> 2);
            } else {
                clouds[i][0] = -9999;
                clouds[i][1] = -9999;
            }
        }

        snowMinX = 0;
        snowSpan = Screen.width;
        if (GameAssets.topRightImage != null) {
            snowMinX = GameAssets.topImageWidth;
            snowSpan -= (GameAssets.topImageWidth << 1);
        }
        // Type 0 flakes get speed 3 or 4, type 1 speed 1 or 2, in half pixels per tick.
        for (int i = 0; i < 15; i++) {
            if (theme == 2) {
                snowflakes[i][0] = Random.nextInt(2);           // type
                snowflakes[i][1] = snowMinX + Random.nextInt(snowSpan); // X
                snowflakes[i][2] = Random.nextInt(Screen.height);           // Y
                snowflakes[i][3] = Random.nextInt(2) + ((snowflakes[i][0] == 0) ? 3 : 1); // Speed
            } else {
                snowflakes[i][0] = -9999;
            }
        }
        // Subtraction binds before >>, so the score digits are centred in the control bar and then
        // moved 5 px down.
        scoreTextY = Screen.height - GameAssets.controlBarHeight + (GameAssets.controlBarHeight - GameAssets.digitSizes[0][1] >> 1) + 5;

        // Popups rise a screen height in 80 ticks, e.g. 4 px per tick on a 320 px screen.
        lineSpeed = Screen.height / 80;
        skyEdgeX = (Screen.width - GameAssets.skyEdgeWidth) >> 1;

        spriteW = GameAssets.creatureWidth;
        spriteH = GameAssets.creatureHeight;
        spriteHalfW = spriteW >> 1;
        spriteHalfH = spriteH >> 1;
        spriteCount = 0;
        for (int f = 0; f < maxSprites; f++) {
            sprites[f][6] = -9999;
        }

        hudPos[0][0] = Screen.width - GameAssets.groundWidth >> 1; // x, centred
        hudPos[0][1] = boardBottom - (GameAssets.floorTileHeight >> 2) - GameAssets.groundHeight; // Y-Position
        // Background cells span the full width but only six tenths of the height, since rowH
        // divides by bgRows + 4.
        colW = Screen.width / bgCols;
        rowH = Screen.height / (bgRows + 4);

        if (GameState.activeColumn == 0) {
            // Theme 0 places the tank at three fifths of the width, resting partly below the
            // ground image's top; the tank sprite is centred inside it.
            hudPos[1][0] = 3 * Screen.width / 5;
            hudPos[1][1] = boardBottom - (GameAssets.floorTileHeight >> 2) - GameAssets.groundHeight - (3 * GameAssets.tankHeight / 4);

            hudPos[2][0] = hudPos[1][0] + ((GameAssets.tankWidth - GameAssets.tankSpriteWidth) >> 1);
            hudPos[2][1] = hudPos[1][1] + (GameAssets.tankHeight - (3 * GameAssets.tankSpriteHeight / 2));
            // Place the bubbles.
            int n = Screen.width / GameAssets.bgImage1.getWidth();
            // Theme 0 snaps its 10 images to whole image widths across the screen and to the first
            // ten steps of height/18.
            bubbleCount = 10;
            for (int i = 0; i < bubbleCount; i++) {
                bubbles[i][0] = Random.nextInt(n) * GameAssets.bgImage1.getWidth();
                bubbles[i][1] = Random.nextInt(10) * (Screen.height / 18);
                bubbles[i][2] = Random.nextInt(3);
            }
        } else if (GameState.activeColumn == 1) {
            // Theme 1 anchors the tank image at the left edge and scatters 20 images, one per free
            // background cell.
            waveAcc = 0;
            waveOffset = 0;
            hudPos[1][0] = 0;
            hudPos[1][1] = boardBottom - (GameAssets.floorTileHeight >> 2) - GameAssets.groundHeight - (2 * GameAssets.tankHeight / 5);

            GameAssets.bgImage1.getWidth();
            bubbleCount = 20;
            for (int i = 0; i < visited.length; i++) {
                visited[i] = 0;
            }
            // Counts down from bubbleCount - 1 to 0. With 20 bubbles and 36 cells the retry loop
            // always finds free cells.
            for (int i = bubbleCount - 1; i >= 0;) {
                // The loop only counts down after a free cell is claimed, so taken cells are
                // simply drawn again.
                int c = Random.nextInt(bgCols);
                int r = Random.nextInt(bgRows);
                if (visited[r * bgCols + c] != 0) {
                    continue; // cell taken: try again
                }
                visited[r * bgCols + c] = 1; // mark it taken

                // Each image sits at its cell's corner plus Random.nextJitter of the cell size.
                bubbles[i][0] = (Screen.width / bgCols * c) + Random.nextJitter(colW);
                bubbles[i][1] = (Screen.height / (bgRows + 4) * r) + Random.nextJitter(rowH);
                // Kind 0 or 1 according to whether Random.nextInt(100) is under 50.
                bubbles[i][2] = Random.nextInt(100) < 50 ? 0 : 1;
                i--;
            }
        } else if (GameState.activeColumn == 2) {
            bubbleCount = 15;
        }
        // Vertical offset that lines up the coin count's digits with the coin icon in drawHud.
        hudY = ((GameAssets.coinCounterWidth - GameAssets.digitSizes[1][1]) >> 1);
    }

    /**
     * Pads the score to two digits (7 becomes "07", 12 stays "12") and centres it using the digit
     * width.
     */
    private void updateScoreText() {
        scoreText = (score < 10 ? "0" : "") + score;
        scoreTextX = (Screen.width - scoreText.length() * GameAssets.digitSizes[0][0]) >> 1;
    }

    /**
     * Builds a new falling row at rowY the same way as spawnWave, but without the state check or a
     * creature, and with a base weight of -5 for columns blocked in row 1. It resets the landing
     * threshold to boardTop.
     */
    final void spawnRow() {
        blockCount = 0;
        int column = 0, filled = 0, maxSpawn = Random.nextInt(4) + 2;

        // Weigh the columns by their state.
        for (int i = 0; i < 9; i++) {
            blocks[i][2] = 999; // every slot of the row starts without a block
            // Weights: 0 base (-5 if row 1 holds a solid block), plus 1 or 2 if the lane cell is
            // free, else +1 or -1, plus 2 for the player's column three times in four.
            columnOrder[i][0] = isSolid(i, 1) ? -5 : 0; // base weight: columns with a block in row 1 go last
            columnOrder[i][1] = i; // column index
            if (columnOrder[i][0] > -1) {
                filled++; // count the available columns
            }

            columnOrder[i][0] += (!isSolid(i, lane)) ? (Random.nextInt(100) < 50 ? 1 : 2) : ((Random.nextInt(100) < 35) ? 1 : -1);
        }

        // Favour the player's column.
        if (moveCol >= 0) {
            columnOrder[moveCol][0] += (Random.nextInt(100) < 75) ? 2 : 0;
        }
        // filled counts the columns not blocked in row 1, so a crowded top row shrinks the wave.
        if (maxSpawn > filled) {
            maxSpawn = filled; // spawn no more blocks than there are free columns
        }
        // Sort the columns by weight and take the heaviest.
        sortByKey(columnOrder);
        for (int i = 0; i < maxSpawn; i++) {
            column = columnOrder[i][1];
            blocks[column][0] = boardX + column * CELL_W;
            blocks[column][1] = rowY;
            blocks[column][2] = randomBlockType(theme); // random block type
            blockCount++;
        }
        // An extra money block.
        if (maxSpawn < 5 && Random.nextInt(100) < 25) {
            // maxSpawn is under 5 here, so at least five slots are empty and the retry loop ends.
            spawnCol = Random.nextInt(9);
            while (blocks[spawnCol][2] != 999) {
                spawnCol = Random.nextInt(9);
            }

            blocks[spawnCol][0] = boardX + spawnCol * CELL_W;
            blocks[spawnCol][1] = rowY;
            blocks[spawnCol][2] = 6;
            blockCount++;
        }
        // Raise the fall speed.
        increaseFallSpeed();
        setFixedY(rowY);
        rowLimit = Screen.boardTop;
    }

    /**
     * Builds the next falling row at rowY: weighs each column, takes the maxSpawn heaviest (2 to
     * 5, capped by the free columns), may add a money block, speeds up the fall and may release a
     * creature. Only runs while playing.
     */
    private void spawnWave() {
        if (state != 1) {
            return;
        }
        blockCount = 0;
        int column = 0, filled = 0, maxSpawn = Random.nextInt(4) + 2;

        // Weigh the columns by their state.
        for (int i = 0; i < 9; i++) {
            blocks[i][2] = 999; // every slot of the row starts without a block
            // The -6 base keeps a column blocked in row 1 below every open one: it can reach at
            // most -6 + 2 + 2 = -2, while an open column has at least -1.
            columnOrder[i][0] = isSolid(i, 1) ? -6 : 0; // base weight: columns with a block in row 1 go last
            columnOrder[i][1] = i; // column index
            if (columnOrder[i][0] > -1) {
                filled++; // count the available columns
            }

            columnOrder[i][0] += (!isSolid(i, lane)) ? (Random.nextInt(100) < 50 ? 1 : 2) : ((Random.nextInt(100) < 35) ? 1 : -1);
        }
        // Favour the player's column.
        if (moveCol >= 0) {
            // Three times in four the player's column gets +2, so blocks tend to fall where the
            // player stands.
            columnOrder[moveCol][0] += (Random.nextInt(100) < 75) ? 2 : 0;
        }
        if (maxSpawn > filled) {
            maxSpawn = filled; // spawn no more blocks than there are free columns
        }
        // Sort the columns by weight and take the heaviest.
        sortByKey(columnOrder);
        for (int i = 0; i < maxSpawn; i++) {
            column = columnOrder[i][1];
            blocks[column][0] = boardX + column * CELL_W;
            blocks[column][1] = rowY;
            blocks[column][2] = randomBlockType(theme); // random block type
            blockCount++;
        }
        // An extra money block.
        if (maxSpawn < 5 && Random.nextInt(100) < 25) {
            // The body is empty; the loop keeps drawing columns until it lands on an empty slot,
            // which exists because at most four blocks were placed.
            while (blocks[spawnCol = Random.nextInt(9)][2] != 999) {
            }
            blocks[spawnCol][0] = boardX + spawnCol * CELL_W;
            blocks[spawnCol][1] = rowY;
            blocks[spawnCol][2] = 6;
            blockCount++;
        }
        // Raise the fall speed.
        increaseFallSpeed();
        setFixedY(rowY);
        // Create a sprite in a free slot.
        int spriteSlotIndex = 0;
        // Finds the first free creature slot, or -9999 when all five are in use.
        for (spriteSlotIndex = 0; spriteSlotIndex < maxSprites; spriteSlotIndex++) {
            if (sprites[spriteSlotIndex][6] == -9999) {
                break;
            }
        }
        if (spriteSlotIndex == maxSprites) {
            spriteSlotIndex = -9999; // no free sprite slot
        }
        spriteSlot = spriteSlotIndex;
        // A free slot, and then a chance.
        if (spriteSlot != -9999) {
            // A creature appears when Random.nextInt(100) returns 25 or less, starting above the
            // spawn row at the player's x.
            if (Random.nextInt(100) <= 25) {
                sprites[spriteSlot][0] = playerX;  // x of the player
                sprites[spriteSlot][1] = rowY - spriteH; // starting above the spawn row
                sprites[spriteSlot][2] = (CELL_W * 5) / 6 + Random.nextInt(CELL_W >> 1); // horizontal speed
                sprites[spriteSlot][3] = fallSpeed; // falls as fast as the blocks
                // Subtraction binds before >>, giving half the space left beside the creature in a
                // cell; it is raised to at least 3 just below.
                sprites[spriteSlot][4] = Random.nextInt(CELL_W - spriteW >> 1); // catch range around the column centre
                sprites[spriteSlot][5] = 2;
                sprites[spriteSlot][6] = Random.nextInt(10); // animation frame
                sprites[spriteSlot][7] = (Random.nextInt(100) < 50) ? ((3 * spriteH) / 6) : ((4 * spriteH) / 6); // bounce step
                sprites[spriteSlot][8] = 0; // bounce offset
                sprites[spriteSlot][9] = 0; // bounce accumulator
                sprites[spriteSlot][10] = sprites[spriteSlot][0] << spriteShift; // Fixed-Point X
                sprites[spriteSlot][11] = sprites[spriteSlot][1] << spriteShift; // Fixed-Point Y
                sprites[spriteSlot][12] = 1; // does not scroll with the board yet
                sprites[spriteSlot][13] = 0; // not on a falling block
                if (sprites[spriteSlot][4] < 3) {
                    sprites[spriteSlot][4] = 3;
                }
                spriteCount++;
            }
        }
        rowLimit = Screen.boardTop;
    }

    /**
     * Chooses a solid type for the theme: 0..1 for theme 0, 2..3 for theme 1, 0..3 otherwise. No
     * result reaches 5, so the money value 6 never comes from here.
     */
    private static int randomBlockType(int g) {
        if (g == 0) {
            return Random.nextInt(2); // 0..1
        } else if (g == 1) {
            return Random.nextInt(2) + 2; // 2..3
        } else {
            return Random.nextInt(4); // 0..3
        }
    }

    /**
     * Adds 2 per call while below the cap, so the fall only ever gets faster within a round.
     */
    private static void increaseFallSpeed() {
        if (fallSpeed < maxFallSpeed) {
            fallSpeed += 2;
        }
    }

    private static boolean isSolid(int c, int r) {
        // True only when the cell holds a solid block, meaning
        // neither empty (999) nor money (6). Coordinates outside the 9x9 grid return false, so
        // callers may pass col-1, col+1 or row+1 at the edges without a range check.
        return (c < 0) ? false : ((r < 0) ? false : ((r >= 9) ? false : ((c >= 9) ? false : ((grid[c][r] == 999 || grid[c][r] == 6) ? false : true))));
    }

    /**
     * Sorts [key, value] pairs by key, largest first, with a bubble sort that stops after a pass
     * without swaps. Swaps happen only on a strictly smaller key, so equal keys keep their order;
     * nine pairs take at most 36 comparisons.
     */
    private static void sortByKey(int[][] pairs) {
        for (int n = pairs.length; --n >= 0;) {
            boolean sw = false;
            for (int m = 0; m < n; m++) {
                if (pairs[m][0] < pairs[m + 1][0]) {
                    int tk = pairs[m][0], tv = pairs[m][1];
                    pairs[m][0] = pairs[m + 1][0];
                    pairs[m][1] = pairs[m + 1][1];
                    pairs[m + 1][0] = tk;
                    pairs[m + 1][1] = tv;
                    sw = true;
                }
            }
            if (!sw) {
                break;
            }
        }
    }

    /**
     * Sets the falling row's y in fixed point and in pixels together.
     */
    private void setFixedY(int y) {
        fixedY = y << 4;
        pixelY = fixedY >> 4;
    }

    /**
     * Advances one tick of dt ms. While playing, the order is: move the falling row, latch keys,
     * let the player fall, move sideways with collisions, run any scroll, then popups, snow, tank
     * and creatures. After game over the board and player still fall while the burst and sound
     * gate run.
     */
    final void update(int dt) {
        if (state == 1) {
            applyGravity();

            if (KeyState.left) {
                leftHeld = true;
            }
            if (KeyState.right) {
                rightHeld = true;
            }
            updatePlayerFall();

            // break move skips money pickup and the commit of playerXFix; every branch that breaks
            // has already set both coordinates through setPlayerX.
            move:
            if (!(leftHeld && rightHeld)) {
                if (leftHeld) {
                    playerXFix -= moveSpeed;
                    facing = Sprite.TRANS_NONE;
                }
                if (rightHeld) {
                    playerXFix += moveSpeed;
                    facing = Sprite.TRANS_MIRROR;
                }
                playerScreenX = playerXFix >> 4;
                playerScreenY = playerYFix >> 4; // for the cell lookup and the move
                moveCol = (playerScreenX - boardX) / CELL_W;
                // While pinned the row lookup is taken playerHalfW lower, keeping the player on
                // the climbed block's row.
                moveRow = (playerScreenY - Screen.boardTop + (pinned ? playerHalfW : 0)) / CELL_H;
                // No key held: idle animation.
                if (!leftHeld && !rightHeld) {
                    // Idle frames cycle 0..2 every 250 ms.
                    if ((animTick += dt) > 250) {
                        animTick -= 250;
                        if (++animFrame > 2) {
                            animFrame = 0;
                        }
                    }
                } else {
                    // Moving: reset the animation.
                    animFrame = 0;
                    // targetCol is the neighbour in the move direction and can be -1 or 9 at the
                    // edges.
                    animTick = -500;
                    targetCol = moveCol + (leftHeld ? -1 : 1);

                    // A falling block in the target column at the player's height.
                    boolean blockInColAtRow = (targetCol >= 0 && targetCol <= 8
                            && blocks[targetCol][2] != 999 && blocks[targetCol][2] != 6
                            && blocks[targetCol][1] < playerY + playerHalfH
                            && blocks[targetCol][1] + CELL_H > playerY - playerHalfH);

                    // Moving right, the right edge may not pass the target column's left edge:
                    // with cellLeft 100, playerHalfW 8 and x 95, 103 > 100 snaps x to 92. Moving
                    // left mirrors this against the right edge.
                    if (blockInColAtRow) {
                        // snap to the edge of the target column
                        if (rightHeld) {
                            if (playerScreenX + playerHalfW > cellLeft[targetCol]) {
                                setPlayerX(cellLeft[targetCol] - playerHalfW);
                                break move;
                            }
                        } else {
                            if (playerScreenX - playerHalfW < cellRight[targetCol]) {
                                setPlayerX(cellRight[targetCol] + playerHalfW);
                                break move;
                            }
                        }
                    }

                    // Is the target column inside the grid?
                    boolean breachedGrid = (targetCol > -1 && targetCol < 9);
                    // Only targets inside columns 0..8 check the grid; targets outside clamp to
                    // the board's edges instead.
                    if (breachedGrid) {
                        // collision with a grid block
                        if (grid[targetCol][moveRow] != 999 && grid[targetCol][moveRow] != 6) {
                            // snap to the cell's left or right edge
                            if (rightHeld) {
                                // Beside a settled solid block the player is stopped at its edge
                                // and also climbs one moveSpeed step through snapToCeiling.
                                if (playerScreenX + playerHalfW > cellLeft[targetCol]) {
                                    setPlayerX(cellLeft[targetCol] - playerHalfW);
                                    snapToCeiling();
                                    break move;
                                }
                            } else {
                                if (playerScreenX - playerHalfW < cellRight[targetCol]) {
                                    setPlayerX(cellRight[targetCol] + playerHalfW);
                                    snapToCeiling();
                                    break move;
                                }
                            }
                        }
                    } else {
                        // outside the grid: keep to the board's edge
                        if (playerScreenX - playerHalfW < boardX) {
                            // With boardX 12 and playerHalfW 8, an x of 15 puts the left edge at
                            // 7, so x is reset to 20.
                            setPlayerX(playerHalfW + boardX);
                            break move;
                        }
                        if (playerScreenX + playerHalfW > boardRight) {
                            setPlayerX(boardRight - playerHalfW);
                            break move;
                        }
                    }
                }
                // Collect money.
                if (moveCol >= 0 && moveRow >= 0 && grid[moveCol][moveRow] == 6) {
                    // Money in the player's own cell pays out through clearBlock, which also
                    // empties the cell.
                    clearBlock(grid, moveCol, moveRow);
                }
                // Commits the sideways step only when no collision stopped it.
                playerXFixed = playerXFix;
                playerX = playerXFixed >> 4;
            }

            // Row full: scroll the board by one row.
            if (stalled != 0) {
                // When scrollY reaches a full row, the board's geometry moves down one row at once
                // and the animation offset returns to 0.
                scrollY += scrollStep;
                if (scrollY >= CELL_H) {
                    scrollY = 0;
                    stalled = 0;
                    // boardEnd, boardBottom and the decorations move only while the board is not
                    // low; the tank pieces move half a row, the ground a full row.
                    boardEnd += isBoardLow() ? 0 : CELL_H;
                    boardBottom += isBoardLow() ? 0 : CELL_H;
                    if (theme == 0) {
                        hudPos[0][1] += isBoardLow() ? 0 : CELL_H;
                        hudPos[1][1] += isBoardLow() ? 0 : (CELL_H >> 1);
                        hudPos[2][1] += isBoardLow() ? 0 : (CELL_H >> 1);
                    } else if (theme == 1) {
                        hudPos[0][1] += isBoardLow() ? 0 : CELL_H;
                        hudPos[1][1] += isBoardLow() ? 0 : (CELL_H >> 1);
                        hudPos[2][1] += isBoardLow() ? 0 : (CELL_H >> 1);
                    } else if (theme == 2) {
                        hudPos[0][1] += isBoardLow() ? 0 : CELL_H;
                        hudPos[1][1] += isBoardLow() ? 0 : (CELL_H >> 1);
                        hudPos[2][1] += isBoardLow() ? 0 : (CELL_H >> 1);
                    }
                    int d = (isBoardLow() ? 0 : CELL_H);
                    for (int i = 0; i < 12; i++) {
                        clouds[i][1] += d;
                    }
                    // The next row spawns here during the scroll, since applyGravity returned
                    // without spawning once stalled was set.
                    spawnWave();
                    // The player moves a row down with the board, as do active debris entries.
                    setPlayerY(playerY + CELL_H);
                    int dy = CELL_H;
                    for (int i = 0; i < debrisMax; i++) {
                        if (debris[i][0] != -9999) {
                            debris[i][2] += dy;
                        }
                    }
                    // Before the board is low it moves boardTop, rowY and the smoke down, and lane
                    // steps up one row index so it stays on the same screen row. After that the
                    // grid contents shift down a row instead, dropping row 8 and emptying row 0.
                    if (!isBoardLow()) {
                        Screen.boardTop += CELL_H;
                        rowY += CELL_H;
                        dy = (dy * 3) >> 2;
                        for (int i = 0; i < 3; i++) {
                            smoke[i][2] += dy;
                        }
                        lane--;
                    } else {
                        for (int row = 8; row > 0; row--) {
                            for (int c = 0; c < 9; c++) {
                                grid[c][row] = grid[c][row - 1];
                            }
                        }
                        for (int c = 0; c < 9; c++) {
                            grid[c][0] = 999;
                        }
                    }
                    // landed sprites scroll with the board
                    dy = CELL_H;
                    // Only creatures with [12] 0, those that have landed, move with the board.
                    for (int i = 0; i < maxSprites; i++) {
                        if (sprites[i][6] != -9999 && sprites[i][12] == 0) {
                            sprites[i][1] += dy;
                            sprites[i][11] = sprites[i][1] << spriteShift;
                        }
                    }
                }
            }
            // Raise the popups.
            for (int i = 2; i >= 0; i--) {
                // Popups rise by lineSpeed each tick until y is 0 or less, then park at -99 and
                // free their slot.
                if (popups[i][1] > 0) {
                    popups[i][1] -= lineSpeed;
                } else {
                    popups[i][1] = -99;
                }
            }
            // Move the snowflakes.
            for (int i = 0; i < 15; i++) {
                // Flakes move by their speed in half pixels; one past the bottom restarts at the
                // top with a new type, x and speed.
                if (snowflakes[i][0] == -9999) {
                    break;
                }
                snowflakes[i][2] += snowflakes[i][2 + 1];
                if (snowflakes[i][2] >> 1 >= Screen.height) {
                    snowflakes[i][0] = Random.nextInt(2);           // type
                    snowflakes[i][1] = snowMinX + Random.nextInt(snowSpan); // X
                    snowflakes[i][2] = 0;           // Y
                    snowflakes[i][3] = Random.nextInt(2) + ((snowflakes[i][0] == 0) ? 3 : 1);
                }
            }
            // Move the tank sideways.
            if (theme == 0) {
                // drift flips whenever the tank would leave the screen on either side, so it sways
                // back and forth.
                waveAcc += drift;
                waveOffset = waveAcc >> 1;
                if ((hudPos[1][0] + waveOffset < 0)) {
                    drift = -drift;
                }
                if ((hudPos[1][0] + waveOffset) > Screen.width - GameAssets.tankWidth) {
                    drift = -drift;
                }
                // bobFrame steps every 250 ms and bobDir flips at 4 and at 0, giving
                // 0,1,2,3,4,3,2,1,0.
                if ((bobTick += dt) >= 250) {
                    bobTick -= 250;
                    bobFrame += bobDir;
                    if (bobFrame >= 4) {
                        bobDir = -bobDir;
                    }
                    if (bobFrame <= 0) {
                        bobDir = -bobDir;
                    }
                }
            }
            // Sprites: fall, walk and bounce.
            for (int sprIdx = 0; sprIdx < maxSprites; sprIdx++) {
                // Free slots are skipped; the rest move toward the centre of the player's column.
                if (sprites[sprIdx][6] == -9999) {
                    continue;
                }
                spriteCenterX = boardX + moveCol * CELL_W + (CELL_W >> 1);
                spriteDx = (sprites[sprIdx][0] > spriteCenterX) ? -sprites[sprIdx][2] : sprites[sprIdx][2];
                spriteDy = sprites[sprIdx][3];
                // fixed-point position moved by dx and dy
                spriteX = sprites[sprIdx][10] + spriteDx >> spriteShift;
                spriteY = sprites[sprIdx][11] + spriteDy >> spriteShift;

                spriteCol = (spriteX - boardX) / CELL_W;
                spriteRow = (spriteY - Screen.boardTop) / CELL_H;
                spriteLeftCol = (spriteX - boardX - spriteHalfW) / CELL_W;
                spriteRightCol = (spriteX - boardX + spriteHalfW) / CELL_W;
                // spriteCell comes from the current x, before this tick's step, and picks the
                // falling block the creature may ride.
                spriteCell = (sprites[sprIdx][0] - boardX) / CELL_W;

                // Land on a falling block.
                if (sprites[sprIdx][13] == 0) {
                    // A creature starts riding when a falling block in its column spans its top
                    // edge (y - spriteHalfH); its x is set to that column's left edge.
                    int landed;
                    if (blocks[spriteCell][2] != 999
                            && (blocks[spriteCell][1] + CELL_H) >= (sprites[sprIdx][1] - spriteHalfH)
                            && blocks[spriteCell][1] <= (sprites[sprIdx][1] - spriteHalfH)) {
                        sprites[sprIdx][0] = spriteCell * CELL_W + boardX;
                        landed = 1;
                    } else {
                        landed = 0;
                    }
                    sprites[sprIdx][13] = landed;

                    // Just landed: fall with the block.
                    if (sprites[sprIdx][13] == 1) {
                        // A riding creature falls at the block's current speed.
                        sprites[sprIdx][3] = fallSpeed;
                        spriteDy = sprites[sprIdx][3];
                        spriteY = sprites[sprIdx][11] + spriteDy >> spriteShift;
                        spriteRow = (spriteY - Screen.boardTop) / CELL_H;
                    }
                }
                // Touch down on the floor or a grid block.
                if (sprites[sprIdx][3] > 0) {
                    // Still falling (speed above 0): the creature stops on the grid's floor, or on
                    // a solid cell in the row below under its centre or either edge. Landing
                    // clears [12] so it scrolls with the board and gives [3] a new positive speed
                    // of about 4/3 CELL_W.
                    floorY = 9 * CELL_H - spriteHalfH + Screen.boardTop;
                    if (spriteY >= floorY) {
                        spriteDy = 0;
                        spriteY = floorY;
                        sprites[sprIdx][12] = 0;
                        sprites[sprIdx][3] = 4 * CELL_W / 3 + Random.nextInt(CELL_W >> 1);
                    } else if (isSolid(spriteCol, spriteRow + 1)
                            || isSolid(spriteLeftCol, spriteRow + 1)
                            || isSolid(spriteRightCol, spriteRow + 1)) {

                        // It is clamped only when the candidate y has passed the top of the next
                        // row less half its height.
                        if (spriteY > ((rowTop[spriteRow + 1] + Screen.boardTop) - spriteHalfH)) {
                            spriteDy = 0;
                            spriteY = (rowTop[spriteRow + 1] + Screen.boardTop) - spriteHalfH;
                            sprites[sprIdx][12] = 0;
                            sprites[sprIdx][3] = 4 * CELL_W / 3 + Random.nextInt(CELL_W >> 1);
                        }
                    }
                }

                // A riding creature only moves vertically; once its block lands and its vertical
                // step is 0 it is removed, and debris starts on the cell below if that cell is
                // filled.
                if (sprites[sprIdx][13] == 1) {
                    sprites[sprIdx][11] += spriteDy;
                    sprites[sprIdx][1] = spriteY;
                    // The block has settled: remove the sprite and start the debris.
                    if (spriteDy == 0) {
                        int sc = spriteCell;
                        int sr = spriteRow + 1;
                        sprites[sprIdx][6] = -9999;
                        spriteCount--;
                        if (sr < 9 && grid[sc][sr] != 999) {
                            debris[debrisNext][0] = 0;
                            debris[debrisNext][1] = boardX + sc * CELL_W;
                            debris[debrisNext][2] = Screen.boardTop + (sr * CELL_H);
                            if (++debrisNext > debrisMax - 1) {
                                debrisNext = 0;
                            }
                        }
                    }
                } else if (Math.abs(spriteX - spriteCenterX) < sprites[sprIdx][4]) {
                    sprites[sprIdx][3] *= (sprites[sprIdx][3] < 0) ? -1 : 1;
                    sprites[sprIdx][11] += spriteDy;
                    sprites[sprIdx][1] = spriteY;
                    // Bounce on the ground.
                    if (spriteDy == 0) {
                        bounceSprite(sprIdx);
                    } else {
                        sprites[sprIdx][9] = 0;
                    }
                } else {
                    // While falling there is no horizontal motion; otherwise it walks toward the
                    // target and stops against a solid neighbour in its own row.
                    if (spriteDy > 0) {
                        spriteDx = 0;
                    } else {
                        spriteDx = (sprites[sprIdx][0] > spriteCenterX) ? -sprites[sprIdx][2] : sprites[sprIdx][2];
                        if (spriteDx > 0) {
                            // Collides on the right: stop.
                            if (isSolid(spriteCol + 1, spriteRow) && spriteX >= cellLeft[spriteCol + 1] - spriteHalfW) {
                                spriteDx = 0;
                                spriteX = cellLeft[spriteCol + 1] - spriteHalfW;
                            }
                        } else if (spriteDx < 0) {
                            // Collides on the left: stop.
                            if (isSolid(spriteCol - 1, spriteRow) && spriteX <= cellRight[spriteCol - 1] + spriteHalfW) {
                                spriteDx = 0;
                                spriteX = cellRight[spriteCol - 1] + spriteHalfW;
                            }
                        }

                        // Moving up and sideways at once: if its bottom is within the current row
                        // it keeps walking and turns its speed downward, otherwise it stops
                        // walking.
                        if (spriteDx != 0 && spriteDy < 0) {
                            if ((spriteY + spriteHalfH) <= (spriteRow + 1) * CELL_H + Screen.boardTop) {
                                if (sprites[sprIdx][3] < 0) {
                                    sprites[sprIdx][3] = -sprites[sprIdx][3];
                                }
                                spriteDy = 0;
                            } else {
                                spriteDx = 0;
                            }
                        }
                    }
                    // blocked: reverse the vertical direction
                    if (spriteDx == 0 && spriteDy == 0 && sprites[sprIdx][13] == 0) {
                        // Stuck with no motion and not riding, it reverses its vertical speed,
                        // turning a stall into a hop.
                        sprites[sprIdx][3] = -sprites[sprIdx][3];
                        spriteDy = sprites[sprIdx][3];
                    }
                    // Bounce animation runs only while there is no vertical motion; any vertical
                    // move resets the accumulator so the next bounce starts from 0.
                    if (spriteDy == 0) {
                        bounceSprite(sprIdx);
                    } else {
                        sprites[sprIdx][9] = 0;
                    }
                    // Both the fixed-point and pixel positions are committed so later ticks start
                    // from the step taken here.
                    sprites[sprIdx][10] += spriteDx;
                    sprites[sprIdx][11] += spriteDy;
                    sprites[sprIdx][0] = spriteX;
                    sprites[sprIdx][1] = spriteY;
                }
            }
            return;
        }
        // After game over the falling row and the player keep moving; the burst shows four frames
        // at 100 ms, then overPhase 0 brings up the panel.
        if (state == 0) {
            applyGravity();
            updatePlayerFall();
            if (overPhase != 0 && (overTimer += dt) > 100) {
                overTimer -= 100;
                if (++overFrame > 3) {
                    overPhase = 0;
                    overFrame = 0;
                }
            }
            // fillCount counts ticks after the burst and stops at fillTarget.
            if (overPhase == 0 && ++fillCount >= fillTarget) {
                fillCount = fillTarget;
            }
            // The sound plays once, after at least 500 ms have passed and fillCount has reached
            // fillTarget; idleDone keeps it from repeating.
            if (idleDone == 0 && (idleTimer += dt) >= 500) {
                if (fillCount == fillTarget) {
                    Sound.play();
                    idleDone = 1;
                }
            }
        }
    }

    /**
     * Moves the falling row, resolves contact between the player and falling blocks, settles
     * blocks on row ticks, and, when none remain falling, either starts a scroll or spawns the
     * next row.
     */
    private void applyGravity() {
        fixedY += fallSpeed;
        // The row ticks when its pixel bottom (y plus CELL_W) reaches rowLimit; rowLimit then
        // steps one CELL_H lower.
        rowTick = ((fixedY >> 4) + CELL_W) >= rowLimit;
        // Player contact columns: the centre's column and the columns of its edges, each pulled in
        // by cursorOffW.
        playerLeftCol = (playerX - boardX - (playerHalfW - cursorOffW)) / CELL_W;
        playerRightCol = (playerX - boardX + (playerHalfW - cursorOffW)) / CELL_W;
        playerCol = (playerX - boardX) / CELL_W;
        for (int i = 0; i < 9; i++) {
            if (blocks[i][2] != 999) {
                if (((i == playerCol) || (i == playerLeftCol) || (i == playerRightCol))
                        && (blocks[i][1] + CELL_H) >= playerY - playerHalfH
                        && blocks[i][1] < (playerY + playerHalfH)) {
                    // A solid block pushes the player to the centre of that block's column and
                    // arms bumped; money is collected instead.
                    if (blocks[i][2] < 5) {
                        setPlayerX(boardX + i * CELL_W + (CELL_W >> 1));
                        bumped = true;
                    } else {
                        blockCount--;
                        // Row index 2 of blocks is the type field, so clearBlock sets blocks[i][2]
                        // to 999 and the slot empties.
                        clearBlock(blocks, i, 2);
                        continue;
                    }
                }
                // Blocks take pixelY from before this tick's step, which is updated only after the
                // loop.
                blocks[i][1] = pixelY;
                if (rowTick) {
                    fallCol = i;
                    // Grid row holding the block's bottom edge: with boardTop 40, CELL_H 20 and y
                    // 60, (60 + 20 - 40) / 20 = 2. Negative rows are still above the grid.
                    fallRow = (blocks[i][1] + CELL_H - Screen.boardTop) / CELL_H;
                    if (fallRow < 0) {
                        continue;
                    }
                    // A block reaching the bottom rows, or resting on a solid cell, settles there;
                    // if the player was bumped that landing ends the round first.
                    if (fallRow >= 8) {
                        if (bumped) {
                            onGameOver();
                        }
                        placeBlock(fallCol, fallRow, blocks[i][2]);
                        blocks[i][2] = 999;
                        continue;
                    }
                    if (isSolid(fallCol, fallRow + 1)) {
                        if (bumped) {
                            onGameOver();
                        }
                        placeBlock(fallCol, fallRow, blocks[i][2]);
                        blocks[i][2] = 999;
                    }
                }
            }
        }
        pixelY = fixedY >> 4;
        if (rowTick) {
            rowLimit += CELL_H; // next threshold in pixels
        }
        // With no blocks left falling, the lane row counts as full when every cell is a solid
        // type; an empty (999) or money (6) cell breaks the check.
        if (blockCount <= 0) {
            // Is the lane row full of blocks?
            int row = lane;
            int count = 1;
            for (int col = 0; col < 9; col++) {
                if (grid[col][row] > 5) {
                    count = 0;
                    break;
                }
            }
            // A full lane starts the scroll; the next row spawns when the scroll completes.
            if (count != 0) {
                stalled = 1; // start scrolling
                return;
            }
            spawnWave();
        }
    }

    /**
     * Sets the pixel and fixed-point x together so the fixed-point position does not pull the
     * player back next tick.
     */
    private void setPlayerX(int x) {
        playerX = x;
        playerXFix = x << 4;
    }

    private void setPlayerY(int y) {
        playerY = y;
        playerYFix = y << 4;
    }

    private void clearBlock(int[][] cells, int col, int row) {
        int delta = 1 + spriteCount; // the block plus the number of sprites
        // Score popup in a free slot.
        for (int freeIdx = 2; freeIdx >= 0; freeIdx--) {
            // Uses the first free popup slot from index 2 down; with all three busy the coins are
            // still paid but no popup shows.
            if (popups[freeIdx][1] < 0) {
                popups[freeIdx][0] = playerX;
                popups[freeIdx][1] = playerY;
                popups[freeIdx][2] = delta;
                break;
            }
        }

        cells[col][row] = 999;
        // With two live creatures a pickup pays 1 + 2 = 3 coins.
        GameState.coins += delta;
    }

    /**
     * Settles a falling block into the grid; solid types add a point and money adds none, and each
     * settled block counts down blockCount.
     */
    private void placeBlock(int col, int ind, int blockType) {
        score += (blockType < 5) ? 1 : 0;
        blockCount--;
        grid[col][ind] = blockType;
        // Once the player is hidden the drawn score stays at the value shown when the round ended.
        if (!hidden) {
            updateScoreText();
        }
    }

    /**
     * Climbs the player one moveSpeed step and pins it for the next fall check; at the top of the
     * grid it is clamped so its top rests at boardTop.
     */
    private void snapToCeiling() {
        pinned = true; // the player holds on to the block
        playerYFix -= moveSpeed;
        if (((playerYFix >> 4) - playerHalfW) <= Screen.boardTop) {
            playerY = Screen.boardTop + playerHalfH;
            playerYFix = playerY << 4;
            return;
        }
        playerYFixed = playerYFix;
        playerY = playerYFixed >> 4;
    }

    /**
     * Drops an unpinned player by four moveSpeed steps, then stops it on a solid cell below its
     * centre or either edge, on the grid floor, or just above a solid falling block in its column.
     * The cells are looked up from the position before the step.
     */
    private void updatePlayerFall() {
        if (!pinned) {
            int curCol = ((playerXFix >> 4) - boardX) / CELL_W;
            int curRow = ((playerYFix >> 4) - Screen.boardTop) / CELL_H;

            // check whether a block lies directly below either edge
            int curColL = ((playerXFix >> 4) - boardX - playerHalfW) / CELL_W;
            // The right edge is pulled in by 1 px on 128 and 220 px wide screens and by 2 px
            // otherwise, so a player flush against a column does not count as above it.
            int curColR = ((playerXFix >> 4) - boardX + playerHalfW - ((Screen.width == 128) ? 1 : ((Screen.width == 220) ? 1 : 2))) / CELL_W;

            playerYFix += moveSpeed << 2;
            // collision with the block below
            if (isSolid(curCol, curRow + 1) || isSolid(curColL, curRow + 1) || isSolid(curColR, curRow + 1)) {
                setPlayerY((rowTop[curRow + 1] + Screen.boardTop) - playerHalfH);
                return;
            }
            // floor reached: stand on the grid's bottom edge
            if (curRow >= 8 && (playerYFix >> 4) >= ((9 * CELL_H) + Screen.boardTop - playerHalfH)) {
                setPlayerY((9 * CELL_H + Screen.boardTop) - playerHalfH);
                return;
            }
            // Only solid falling types (under 5) stop the fall; empty (999) and money (6) slots do
            // not.
            if (blocks[curCol][2] < 5 && playerY + playerHalfH < blocks[curCol][1]) {
                // stop above a falling block
                setPlayerY(blocks[curCol][1] - playerHalfH - 1);
                return;
            }
            // Commits the fall only when nothing stopped it.
            playerYFixed = playerYFix;
            playerY = playerYFixed >> 4;
        }
        // The pin lasts a single tick; the next call lets the player fall again.
        pinned = false;
    }

    /**
     * Releases the latched movement; update leaves the flags set until this is called.
     */
    final void clearKeys() {
        leftHeld = false;
        rightHeld = false;
    }

    /**
     * Handles confirm and back; returns true when the game should quit. On game over, confirm
     * restarts the round, and back restarts and then sets state 2; while playing, confirm sets
     * state 2.
     */
    final boolean handleFire() {
        if (state == 0) {
            if (KeyState.confirm) {
                initLevel();
            }
            if (KeyState.back) {
                initLevel();
                state = 2;
                return true;
            }
        } else if (state == 1 && KeyState.confirm) {
            state = 2;
            return true;
        }
        return false;
    }

    static boolean isQuit() {
        if (state == 2) {
            return true;
        }
        return false;
    }

    /**
     * Resumes play without resetting the board.
     */
    static void startPlaying() {
        state = 1;
    }

    /**
     * True on the game-over panel, after the burst has finished.
     */
    final boolean isIdle() {
        if (state == 0 && overPhase == 0) {
            return true;
        }
        return false;
    }

    /**
     * Frees the theme's assets; startGame loads them again before the next round.
     */
    final void setTheme(int themeIndex) {
        theme = themeIndex;
        GameAssets.freeTheme();
    }

    /**
     * Adds the bounce step to the accumulator and shows an eighth of it as the offset, reversing
     * past spriteHalfH or below 0. With step 10 and spriteHalfH 7 the offset climbs 1, 2, ... and
     * reverses at 8.
     */
    private void bounceSprite(int spriteIndex) {
        sprites[spriteIndex][9] += sprites[spriteIndex][7];
        sprites[spriteIndex][8] = sprites[spriteIndex][9] >> 3;
        // Reverse at the limits.
        if (sprites[spriteIndex][8] > spriteHalfH) {
            sprites[spriteIndex][7] = -sprites[spriteIndex][7];
        } else if (sprites[spriteIndex][8] < 0) {
            sprites[spriteIndex][7] = -sprites[spriteIndex][7];
        }
    }

    /**
     * Draws the coin icon in the top-left corner with the total coin count 3 px to its right.
     */
    final void drawHud(Graphics g) {
        if (GameAssets.coinCounterIcon != null) {
            g.drawImage(GameAssets.coinCounterIcon, 2, 2, 0);
        }
        if (GameAssets.digitFonts[1] != null) {
            GameAssets.drawDigits(g, Integer.toString(GameState.coins), 2 + GameAssets.coinCounterWidth + 3, 2 + hudY, 1, 0);
        }
    }

    /**
     * Advances each active effect's counter once per paint up to 27, showing frame counter >> 2
     * (0..6). Finished effects stay on their last frame until the ring buffer reuses the slot or
     * initLevel clears it.
     */
    private static void drawDebris(Graphics g, int y) {
        for (int i = 0; i < debrisMax; i++) {
            if (debris[i][0] != -9999) {
                if (++debris[i][0] > 27) {
                    debris[i][0] = 27;
                }
                GameAssets.debrisSprite.setFrame(debris[i][0] >> 2);
                GameAssets.debrisSprite.setPosition(debris[i][1], debris[i][2] + y);
                GameAssets.debrisSprite.paint(g);
            }
        }
    }
}
