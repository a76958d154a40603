/*
 * Holds the shared images, sprites and layout numbers for the game's screens, and draws the common
 * pieces from them: framed windows and pause tables built from 3×3 tile sets, the two soft-key
 * buttons, digit strips, scroll arrows and a word-wrapped, scrollable text list. All state is
 * static, so load order matters. loadMenuImages must run before setWindowLayout and before any
 * button, number or arrow drawing, since those read its sizes. layoutFinalLogo needs logoHeight
 * from loadLogos. drawTextList shows nothing until wrapText has filled the line list.
 * setScreenMetrics picks per-width constants, layout tables and the game data set.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** Class for rendering screens */
public final class ScreenRenderer {

    /**
     * Five-frame selector strip; menuSelWidth and menuSelHeight hold one frame's size, because
     * Sprite.getWidth and getHeight report a frame, not the whole image.
     */
    public static Sprite menuSelector;

    public static int menuSelWidth;
    public static int menuSelHeight;

    public static Image pauseSelector;

    public static Image selImage;

    public static int selWidth;
    public static int selHeight;

    public static Image gridImage;
    public static Sprite nodeTopSprite;
    public static Sprite nodeSprite;
    public static int nodeWidth;
    public static int nodeHeight;
    /**
     * Offsets that centre a nodeTopSprite frame over a nodeSprite frame, set in loadGrid.
     */
    public static int nodeTopX;
    public static int nodeTopY;
    public static Image logoImage;
    public static Image logo2Image;
    public static int logoHeight;
    /**
     * Frames are read as rows of nine (see drawWindows), holding three 3×3 border styles side by
     * side.
     */
    private static Sprite windowSprite;
    public static int windowWidth;
    private static int windowHeight;
    private static Sprite tableSprite;
    private static int tableCellWidth;
    private static int tableCellHeight;

    public static Sprite lockSprite;
    public static Sprite lvlSelSprite;

    public static int lvlSelWidth;
    public static int lvlSelHeight;
    public static Sprite flagsSprite;

    public static int flagWidth;

    public static int flagHeight;
    public static Image selector2Image;
    public static int selector2Width;
    public static int selector2Height;

    public static Image selector1Image;
    /**
     * Four 15-frame button sheets; the size of sheet 0 is used for all four when placing buttons
     * and hit testing.
     */
    private static Sprite[] buttonSprites = new Sprite[4];
    private static int buttonWidth;
    private static int buttonHeight;

    /**
     * Vertical centre the splash logo slides to; finalLogoStep is the pixels it moves per update,
     * never below 1.
     */
    public static int finalLogoY;
    public static int logoSpacing;
    public static int finalLogoStep;
    private static int windowCols;
    private static int windowRows;
    private static int windowX;
    private static int windowY;
    private static int frameOffset;
    public static Image splashImage;
    private static int buttonY;
    /**
     * Digit strips of ten equal glyphs; numberSizes[i] holds {glyph width, height} of strip i.
     */
    private static Image[] numberImages = new Image[5];
    public static int[][] numberSizes = new int[5][2];

    public static int[][] tableLayout = new int[][] {new int[3], new int[3]};

    private static String scrollText;

    private static int textStartY;
    /**
     * Left x of each wrapped line that centres it on screen.
     */
    private static int[] lineX = new int[175];
    private static int lineFont;
    private static int lineY;
    private static int lineHeight;

    /**
     * Index of the first wrapped line shown, kept in 0..lineCount - visibleLines by the scroll
     * methods.
     */
    private static int scrollTop;
    /**
     * Pointer position at the last drag step; updateScrollTo measures movement from here.
     */
    private static int scrollTarget;

    public static void layoutFinalLogo() {
        // The gap is a third of a font-0 line, except on the listed widths, where it is zero.
        logoSpacing = TextRenderer.lineHeight(0) / 3;
        if (Screen.width == 176) {
            logoSpacing = 0;
        } else if (Screen.width == 220) {
            logoSpacing = 0;
        } else if (Screen.width == 320) {
            logoSpacing = 0;
        } else if (Screen.width == 360) {
            logoSpacing = 0;
        }
        finalLogoY =
                (Screen.height
                                        - 6 * TextRenderer.lineHeight(0)
                                        - 4 * logoSpacing
                                        - logoHeight
                                >> 1)
                        + (logoHeight >> 1);
        // Eight steps from screen centre to the target: (160-105)/8 = 6. A zero or negative result
        // is raised to 1 so the slide still finishes.
        finalLogoStep = ((Screen.height >> 1) - finalLogoY) / 8;
        if (finalLogoStep <= 0) {
            finalLogoStep = 1;
        }

        System.out.println("Resources.iFinalLogoPosY: " + finalLogoStep);
    }

    public static void loadLogos() {
        logoImage = ImageLoader.load("/logo.png");
        logoHeight = logoImage.getHeight();
        logo2Image = ImageLoader.load("/logo2.png");
    }

    /**
     * Loads the board images by size in their names, e.g. size 8 reads /grid_8x8.png and
     * /SEL_8x8.png.
     */
    public static void loadGrid(int size) {
        gridImage = ImageLoader.load("/grid_" + size + "x" + size + ".png");
        selImage = ImageLoader.load("/SEL_" + size + "x" + size + ".png");
        selWidth = selImage.getWidth();
        selHeight = selImage.getHeight();
        nodeSprite = ImageLoader.load("/nodes_" + size + "x" + size + ".png", 16, 1);

        nodeWidth = nodeSprite.getWidth();
        nodeHeight = nodeSprite.getHeight();
        nodeTopSprite = ImageLoader.load("/nodes_top_" + size + "x" + size + ".png", 16, 1);

        // Centres the top overlay in a node frame: a 24-pixel node and a 16-pixel top give
        // (24-16)>>1 = 4.
        nodeTopX = nodeWidth - nodeTopSprite.getWidth() >> 1;
        nodeTopY = nodeHeight - nodeTopSprite.getHeight() >> 1;
    }

    /**
     * Reads Screen.height for buttonY, so it must run after the screen size is known. It ends by
     * calling TextRenderer.load.
     */
    public static void loadMenuImages() {
        menuSelector = ImageLoader.load("/menu_selector.png", 5, 1);
        menuSelWidth = menuSelector.getWidth();
        menuSelHeight = menuSelector.getHeight();
        pauseSelector = ImageLoader.load("/pause_selector.png");
        windowSprite = ImageLoader.load("/windows.png", 9, 3);
        windowWidth = windowSprite.getWidth();
        windowHeight = windowSprite.getHeight();
        tableSprite = ImageLoader.load("/TABULKA-pause.png", 3, 3);
        tableCellWidth = tableSprite.getWidth();
        tableCellHeight = tableSprite.getHeight();

        lockSprite = ImageLoader.load("/lock.png", 3, 1);
        lvlSelSprite = ImageLoader.load("/lvl_sel.png", 3, 1);
        lvlSelWidth = lvlSelSprite.getWidth();
        lvlSelHeight = lvlSelSprite.getHeight();

        flagsSprite = ImageLoader.load("/flags.png", 6, 1);
        flagWidth = flagsSprite.getWidth();
        flagHeight = flagsSprite.getHeight();
        selector1Image = ImageLoader.load("/selector_1.png");
        selector2Image = ImageLoader.load("/selector_2.png");
        selector2Width = selector2Image.getWidth();
        selector2Height = selector2Image.getHeight();
        buttonSprites[0] = ImageLoader.load("/Tlacitka-M.png", 15, 1);
        buttonSprites[1] = ImageLoader.load("/Tlacitka-Z.png", 15, 1);
        buttonSprites[2] = ImageLoader.load("/Tlacitka-C.png", 15, 1);
        buttonSprites[3] = ImageLoader.load("/Tlacitka-ZE.png", 15, 1);

        buttonWidth = buttonSprites[0].getWidth();
        buttonHeight = buttonSprites[0].getHeight();
        // Leaves a quarter button height below the buttons: height 320 and button 32 give 320 - 40
        // = 280.
        buttonY = Screen.height - 5 * buttonHeight / 4;
        numberImages[0] = ImageLoader.load("/num_b.png");
        // Each strip holds ten glyphs side by side, so one glyph is a tenth of the width;
        // drawNumber shifts the strip by digit × this width.
        numberSizes[0][0] = numberImages[0].getWidth() / 10;
        numberSizes[0][1] = numberImages[0].getHeight();
        numberImages[1] = ImageLoader.load("/num_y.png");
        numberSizes[1][0] = numberImages[1].getWidth() / 10;
        numberSizes[1][1] = numberImages[1].getHeight();
        numberImages[2] = ImageLoader.load("/num_r.png");
        numberSizes[2][0] = numberImages[2].getWidth() / 10;
        numberSizes[2][1] = numberImages[2].getHeight();
        numberImages[3] = ImageLoader.load("/num_g.png");
        numberSizes[3][0] = numberImages[3].getWidth() / 10;
        numberSizes[3][1] = numberImages[3].getHeight();
        numberImages[4] = ImageLoader.load("/num_bl.png");
        numberSizes[4][0] = numberImages[4].getWidth() / 10;
        numberSizes[4][1] = numberImages[4].getHeight();
        TextRenderer.load();
    }

    /**
     * Centres a cols × rows block of window tiles and picks the border style: frame n becomes
     * offset 3n into each nine-frame row. Needs windowWidth and windowHeight from loadMenuImages.
     * Example: width 240 with 5 columns of 40 px gives windowX = (240-200)>>1 = 20.
     */
    public static void setWindowLayout(int cols, int rows, int frame) {
        windowCols = cols;
        windowRows = rows;
        windowX = Screen.width - windowCols * windowWidth >> 1;
        windowY = Screen.height - windowRows * windowHeight >> 1;
        frameOffset = frame * 3;
    }

    public static void drawWindows(Graphics graphics) {
        int x = windowX;
        int y = windowY;
        for (int row = 0; row < windowRows; row++) {
            for (int col = 0; col < windowCols; col++) {
                // Tile (r, c) of a style is r*9 + c + frameOffset: corners 0, 2, 18, 20, edges 1,
                // 9, 11, 19, centre 10. Corner tests come first, so a single-row window uses the
                // top frames and a single-column window the left ones.
                if (row == 0 && col == 0) {
                    windowSprite.setFrame(0 + frameOffset);
                } else if (row == 0 && col == windowCols - 1) {
                    windowSprite.setFrame(2 + frameOffset);
                } else if (row == windowRows - 1 && col == 0) {
                    windowSprite.setFrame(18 + frameOffset);
                } else if (row == windowRows - 1 && col == windowCols - 1) {
                    windowSprite.setFrame(20 + frameOffset);
                } else if (col == 0) {
                    windowSprite.setFrame(9 + frameOffset);
                } else if (col == windowCols - 1) {
                    windowSprite.setFrame(11 + frameOffset);
                } else if (row == 0) {
                    windowSprite.setFrame(1 + frameOffset);
                } else if (row == windowRows - 1) {
                    windowSprite.setFrame(19 + frameOffset);
                } else {
                    windowSprite.setFrame(10 + frameOffset);
                }

                windowSprite.setPosition(x, y);
                windowSprite.paint(graphics);
                x += windowWidth;
            }

            x = windowX;
            y += windowHeight;
        }
    }

    /**
     * Same walk as drawWindows over a 3×3 sheet (frames 0–8, three per row), stepping by the table
     * cell size. It starts at windowX/windowY and uses the counts from setWindowLayout, so that
     * must be called first.
     */
    public static void drawPauseTable(Graphics graphics) {
        int x = windowX;
        int y = windowY;
        for (int row = 0; row < windowRows; row++) {
            for (int col = 0; col < windowCols; col++) {
                if (row == 0 && col == 0) {
                    tableSprite.setFrame(0);
                } else if (row == 0 && col == windowCols - 1) {
                    tableSprite.setFrame(2);
                } else if (row == windowRows - 1 && col == 0) {
                    tableSprite.setFrame(6);
                } else if (row == windowRows - 1 && col == windowCols - 1) {
                    tableSprite.setFrame(8);
                } else if (col == 0) {
                    tableSprite.setFrame(3);
                } else if (col == windowCols - 1) {
                    tableSprite.setFrame(5);
                } else if (row == 0) {
                    tableSprite.setFrame(1);
                } else if (row == windowRows - 1) {
                    tableSprite.setFrame(7);
                } else {
                    tableSprite.setFrame(4);
                }
                tableSprite.setPosition(x, y);
                tableSprite.paint(graphics);
                x += tableCellWidth;
            }

            x = windowX;
            y += tableCellHeight;
        }
    }

    /**
     * These three report the box drawPauseTable covers: its origin, and the setWindowLayout counts
     * times the table cell size.
     */
    public static final int getTableY() {
        return windowY;
    }

    public static final int getTableHeight() {
        return windowRows * tableCellHeight;
    }

    public static final int getTableWidth() {
        return windowCols * tableCellWidth;
    }

    public static void drawLeftButton(int index, int sheet, Graphics graphics) {
        buttonSprites[sheet].setFrame(index);
        // Left button sits a quarter button width in from the left edge, at buttonY.
        buttonSprites[sheet].setPosition(buttonWidth >> 2, buttonY);
        buttonSprites[sheet].paint(graphics);
    }

    public static void drawRightButton(int index, int sheet, Graphics graphics) {
        buttonSprites[sheet].setFrame(index);
        // Mirrors the left margin: width 240 and button 40 put x at 240-40-10 = 190.
        buttonSprites[sheet].setPosition(Screen.width - buttonWidth - (buttonWidth >> 2),
                buttonY);
        buttonSprites[sheet].paint(graphics);
    }

    private static int scrollPos = 0;

    public static int getScroll() {
        return scrollPos;
    }

    public static void scrollUp() {
        scrollPos--;
        if (scrollPos <= 0) {
            scrollPos = 0;
        }
    }

    public static void scrollDown() {
        scrollPos++;
        if (scrollPos > -1) {
            scrollPos = -1;
        }
    }

    /**
     * Draws each character of s from digit strip frame. It clips to one glyph cell and shifts the
     * whole strip left by digit glyph widths. Example: glyph width 8 and digit 3 draw the strip at
     * x-24, so the clip shows strip columns 24–31. A character outside 0–9 gives -1, which puts
     * the strip right of the clip and leaves a blank cell.
     */
    static final void drawNumber(Graphics g, String s, int x, int y, int frame) {
        for (int i = 0; i < s.length(); i++) {
            int digit = "0123456789".indexOf(s.charAt(i));
            g.setClip(x, y, numberSizes[frame][0], numberSizes[frame][1]);
            g.drawImage(numberImages[frame],
                    x - numberSizes[frame][0] * digit,
                    y,
                    Graphics.TOP | Graphics.LEFT);

            // Advance includes fontSpacing, set per screen width in setScreenMetrics.
            x += numberSizes[frame][0] + fontSpacing;
        }
        // Restores a full-screen clip so later drawing is not confined to the last glyph cell.
        g.setClip(0, 0, Screen.width, Screen.height);
    }

    public static void setScrollText(int value) {
        scrollText = Integer.toString(value);
    }

    /**
     * True in the bottom-right strip, from the right button's left edge to the screen edge, at or
     * below buttonY. SplashScreen.pointerPressed treats this as back.
     */
    public static boolean isLeftHit(int x, int y) {
        if (x >= Screen.width - buttonWidth - (buttonWidth >> 2) && y >= buttonY)
            return true;

        return false;
    }

    public static boolean isRightHit(int x, int y) {
        // True in the bottom-left strip, up to the left button's right edge (1.25 button widths),
        // at or below buttonY.
        if (x <= buttonWidth + (buttonWidth >> 2) && y >= buttonY) return true;

        return false;
    }

    private static Vector textLines = new Vector();

    private static int lineCount;

    private static int visibleLines;

    private static boolean scrollable;

    private static int measureWrap(char[] chars, int start, int len, int font) {
        // Width of len characters from start in TextRenderer font 1, the font wrapText then sets
        // as lineFont.
        return TextRenderer.font(1).measure(chars, start, len);
    }

    /**
     * Splits text into lines narrower than maxWidth at spaces and newlines and stores them in
     * textLines. It then sets the visible count, vertical offset and per-line x for drawTextList,
     * and resets scrolling to the first line.
     */
    public static final void wrapText(String text, int maxWidth, int height, int unused) {
        int areaHeight = height - TextRenderer.lineHeight(lineFont);
        char[] chars = text.toCharArray();
        Vector lines = new Vector();
        int length = chars.length;
        int lineStart = 0;
        int breakPos = 0;

        // Breaks are weighed only at a space or newline. lineStart is where the current line
        // begins; breakPos is the last space at which it still fit.
        for (int i = 0; i < length; ++i) {
            if (chars[i] == ' ' || chars[i] == '\n') {
                // If the text up to this separator fits, a newline ends the line here, while a
                // space just becomes the candidate break.
                if (measureWrap(chars, lineStart, i - lineStart, 1) < maxWidth) {
                    if (chars[i] == '\n') {
                        lines.addElement(new String(chars, lineStart, i - lineStart));
                        lineStart = i + 1;
                        breakPos = i + 1;
                    } else {
                        breakPos = i;
                    }
                } else if (breakPos != 0) {
                    lines.addElement(new String(chars, lineStart, breakPos - lineStart));
                    if (chars[i] == '\n') {
                        --i;
                    }

                    lineStart = breakPos;
                    breakPos = i + 1;
                } else {
                    lines.addElement(new String(chars, lineStart, i - lineStart));
                    lineStart = i + 1;
                    breakPos = i + 1;
                }
            }
        }

        // Text after the last separator is kept whole if it fits. Otherwise it is split at
        // breakPos, dropping the character there.
        if (lineStart < length) {
            if (measureWrap(chars, lineStart, chars.length - lineStart, 1) < maxWidth) {
                lines.addElement(new String(chars, lineStart, length - lineStart));
            } else {
                lines.addElement(new String(chars, lineStart, breakPos - lineStart));
                lines.addElement(
                        new String(chars, breakPos + 1, chars.length - breakPos - 1));
            }
        }

        System.gc();
        textLines = lines;
        lineCount = lines.size();
        lineFont = 1;
        lineHeight = TextRenderer.lineHeight(1);
        visibleLines = areaHeight / lineHeight;
        if (visibleLines > lineCount) {
            visibleLines = lineCount;
        }

        scrollTop = 0;
        textStartY = areaHeight - visibleLines * lineHeight >> 1;
        scrollTarget = 0;
        scrollable = lineCount > visibleLines;

        for (int i = 0; i < lineCount; ++i) {
            // Per-line x that centres it horizontally, measured in lineFont.
            lineX[i] = Screen.width
                    - TextRenderer.stringWidth(
                            textLines.elementAt(i).toString(), lineFont)
                    >> 1;
        }
    }

    /**
     * Draws visibleLines lines starting at scrollTop in white (0xFFFFFF). The first goes at
     * textStartY + top and each next one lineHeight lower.
     */
    public static final void drawTextList(Graphics graphics, int top) {
        if (lineCount == 0) return;
        
        lineY = textStartY + top;
        graphics.setFont(Font.getDefaultFont());
        graphics.setColor(16777215);

        for (int i = 0; i < visibleLines; i++) {
            TextRenderer.drawString(graphics,
                    lineX[scrollTop + i],
                    lineY,
                    textLines.elementAt(scrollTop + i).toString(),
                    lineFont);
            lineY += lineHeight;
        }
    }

    public static void scrollListDown() {
        ++scrollTop;
        // Stops at lineCount - visibleLines so the last screen stays full; when nothing overflows,
        // this keeps scrollTop at 0.
        if (scrollTop > lineCount - visibleLines) {
            scrollTop = lineCount - visibleLines;
        }
    }

    public static void scrollListUp() {
        --scrollTop;
        if (scrollTop < 0) {
            scrollTop = 0;
        }
    }

    public static boolean updateScrollTo(int position) {
        int delta = scrollTarget - position;
        if (Math.abs(delta) >= TextRenderer.lineHeight(lineFont)) {
            if (delta < 0) {
                scrollListUp();
            }

            if (delta > 0) {
                scrollListDown();
            }

            scrollTarget = position;
            return true;
        }

        return false;
    }

    /** A drag that starts at position moves the list from there on. */
    public static void setScrollTarget(int position) {
        scrollTarget = position;
    }

    public static void drawScrollArrows(Graphics g) {
        // Draws nothing unless wrapText found more lines than fit.
        if (!scrollable) return;

        // Half a button below the table bottom, pulled up if needed so the arrow stays on screen.
        int y = windowY + windowRows * tableCellHeight + (buttonHeight >> 1);
        if (y + buttonHeight > Screen.height) {
            y = Screen.height - buttonHeight;
        }

        // Arrows are frames 0 and 1 of button sheet 3, turned a quarter turn. Only frame 0 shows
        // at the top of the list and only frame 1 at the end; in between both show, 4 pixels
        // apart.
        buttonSprites[3].setTransform(Sprite.TRANS_ROT90);
        if (scrollTop == 0) {
            buttonSprites[3].setFrame(0);
            buttonSprites[3].setPosition((Screen.width - buttonWidth) >> 1, y);
            buttonSprites[3].paint(g);
        } else if (scrollTop == lineCount - visibleLines) {
            buttonSprites[3].setFrame(1);
            buttonSprites[3].setPosition((Screen.width - buttonWidth) >> 1, y);
            buttonSprites[3].paint(g);
        } else {
            buttonSprites[3].setFrame(0);
            // Centres two arrows plus the gap: width 240 and button 40 put them at (240-84)>>1 =
            // 78 and 78+44 = 122.
            buttonSprites[3].setPosition(
                    (Screen.width - (buttonWidth << 1) - 4) >> 1, y);
            buttonSprites[3].paint(g);
            buttonSprites[3].setFrame(1);
            buttonSprites[3].setPosition(
                    ((Screen.width - (buttonWidth << 1) - 4) >> 1)
                            + buttonWidth
                            + 4,
                    y);
            buttonSprites[3].paint(g);
        }

        // Resets the rotation, since drawLeftButton and drawRightButton also draw sheet 3
        // unrotated.
        buttonSprites[3].setTransform(Sprite.TRANS_NONE);
    }

    public static void clearScreen(Graphics graphics) {
        // Fills the screen with dark grey 0x323232.
        graphics.setColor(3289650);
        graphics.fillRect(0, 0, Screen.width, Screen.height);
    }

    public static void drawBackground(Graphics graphics) {
        // The clip is reset first so the clear covers the whole screen, whatever clip was left
        // set.
        graphics.setClip(0, 0, Screen.width, Screen.height);
        clearScreen(graphics);
        // With no splash image loaded, only the cleared screen shows.
        if (splashImage == null) return;

        graphics.drawImage(splashImage,
                Screen.width - splashImage.getWidth() >> 1,
                Screen.height - splashImage.getHeight() >> 1,
                Graphics.TOP | Graphics.LEFT);
    }

    static int fontSpacing = 0;
    static int maxCols;

    static int cols;
    static int rows;
    static int margin;
    static int layoutMode = 0;
    static int flagGap;

    /**
     * Only the listed widths configure anything. Any other width keeps the previous values, such
     * as flagGap, which defaults to 0.
     */
    public static void setScreenMetrics(int screenW, int screenH) {
        // The width tests are separate ifs, but the widths differ, so at most one block runs.
        // fontSpacing feeds drawNumber's advance, and cols shrinks on short screens, e.g. 128×128
        // gives 7 of maxCols 8.
        if (screenW == 128) {
            fontSpacing = 1;
            maxCols = 8;
            cols = screenH < 150 ? 7 : 8;
            rows = 8;
            margin = 3;
            flagGap = 20;
            layoutMode = 2;
            LayoutTables.layoutA = LayoutTables.tableSmallA;
            LayoutTables.layoutB = LayoutTables.tableSmallB;
            GameData.dataSet = GameData.dataSetA;
        }

        if (screenW == 176) {
            fontSpacing = 1;
            maxCols = 10;
            cols = screenH < 210 ? 8 : 10;
            rows = 10;
            margin = 3;
            logoSpacing = 0;
            flagGap = 20;
            layoutMode = 2;
            LayoutTables.layoutA = LayoutTables.tableMidA;
            LayoutTables.layoutB = LayoutTables.tableMidB;
            GameData.dataSet = GameData.dataSetB;
        }

        if (screenW == 220) {
            fontSpacing = 1;
            maxCols = 10;
            cols = 9;
            rows = 10;
            margin = 3;
            logoSpacing = 0;
            flagGap = 10;
            layoutMode = 2;
            LayoutTables.layoutA = LayoutTables.tableMidA;
            LayoutTables.layoutB = LayoutTables.tableMidB;
            GameData.dataSet = GameData.dataSetA;
        }

        if (screenW == 240) {
            fontSpacing = 0;
            maxCols = 12;
            cols = 12;
            rows = 12;
            margin = 4;
            flagGap = 20;
            layoutMode = 0;
            LayoutTables.layoutA = LayoutTables.tableMidA;
            LayoutTables.layoutB = LayoutTables.tableMidB;
            GameData.dataSet = GameData.dataSetD;
        }

        if (screenW == 320) {
            fontSpacing = 1;
            maxCols = 10;
            cols = 10;
            rows = 10;
            margin = 3;
            // flagGap is the gap SplashScreen leaves between flags; a 320-wide screen under 230
            // high gets 10.
            flagGap = screenH < 230 ? 10 : 20;
            layoutMode = 0;
            LayoutTables.layoutA = LayoutTables.tableMidA;
            LayoutTables.layoutB = LayoutTables.tableMidB;
            GameData.dataSet = GameData.dataSetB;
        }

        if (screenW == 360) {
            fontSpacing = 0;
            maxCols = 13;
            cols = 13;
            rows = 12;
            margin = 4;
            flagGap = 20;
            layoutMode = 1;
            LayoutTables.layoutA = LayoutTables.tableWideA;
            LayoutTables.layoutB = LayoutTables.tableWideB;
            GameData.dataSet = GameData.dataSetE;
        }

        if (screenW == 480) {
            fontSpacing = 0;
            maxCols = 13;
            cols = 13;
            rows = 12;
            margin = 4;
            flagGap = 20;
            layoutMode = 1;
            LayoutTables.layoutA = LayoutTables.tableXlA;
            LayoutTables.layoutB = LayoutTables.tableXlB;
            GameData.dataSet = GameData.dataSetF;
        }
    }
}
