/*
 * Loads the falling-blocks game's art in groups and keeps each group in static fields beside sizes
 * measured from the images, so screens lay out from those fields rather than from fixed numbers.
 * The groups are the language menu (loadMenu), the game menu (loadMenuImages), the board
 * (loadGameImages) and one theme's decorations (loadTheme). loadGameImages also writes
 * Screen.cellWidth and Screen.cellHeight from the block sheet, so board layout reads sizes it
 * sets. The draw methods read Screen.width and Screen.height at each call. setCaption stores
 * wrapped lines that paintCaption and drawPanelWithOptionalTitle draw later.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Art of the falling-blocks game: the language menu's, the game menu's, the board's and each
 * theme's, with the sizes measured from the images, and the caption, panels, digits and soft-key
 * icons drawn from them. The left icon sits at the left soft key's place and the right icon at
 * the right one's; isOnRightIcon tests the left-hand place and isOnLeftIcon the right-hand one.
 */
final class GameAssets {

    // language menu
    static Sprite flagSprite;
    /**
     * Width of one flag frame, since a Sprite's getWidth gives its frame size; a 120 px sheet of
     * six flags gives 20.
     */
    static int flagWidth;
    static int flagHeight;
    static Image cursorImage;
    static Sprite musicSprite;
    static int musicIconWidth;
    static int musicIconHeight;
    private static Image bannerImage;
    static int bannerHeight;
    private static Image waitImage;

    // the caption: one text, wrapped into lines of font 1
    private static String[] captionLines = new String[0];
    /**
     * Height of the whole caption block, set by setCaption as lines times the line height of font
     * 1; two lines of 12 px give 24.
     */
    static int captionHeight;

    // game menu
    private static Image windowTile1;
    private static Image windowTile2;
    static int windowTile1Height;
    static int windowTile2Height;
    static Image playButtonImage;
    static int playWidth;
    static int playHeight;
    static Sprite buttonSprite;
    static int buttonWidth;
    static Image menuSelSand;
    static Image menuSelBlue;
    private static Sprite iconSprite;
    private static int iconWidth;
    private static int iconHeight;
    static Sprite charBigSprite;
    static int charBigWidth;
    static int charBigHeight;
    static Sprite menuSmallCharSprite;
    static int menuSmallCharWidth;
    static int menuSmallCharHeight;
    static Image selectorImage;
    static Image lockImage;
    static int lockWidth;
    static int lockHeight;
    private static Image cornerImage;
    static int cornerWidth;
    static int cornerHeight;
    static Image selectedImage;
    static int selectedWidth;
    static int selectedHeight;
    static Sprite levelPreviewSprite;
    static int levelPreviewWidth;
    static int levelPreviewHeight;
    static Sprite levelSmallSprite;
    static int levelSmallWidth;
    static int levelSmallHeight;
    static Image quitImage;

    // board
    static Image[] digitFonts = new Image[3];
    /**
     * For each digit strip, [0] is one glyph's width, a tenth of the strip, and [1] is the strip's
     * height.
     */
    static int[][] digitSizes = new int[3][2];
    static Sprite blockSprite;
    /**
     * Copied from Screen.cellHeight when the board art is loaded.
     */
    static int floorTileHeight;
    static Image moneyImage;
    /**
     * Offsets that centre the coin image in one board cell; a 16 px cell and a 10 px image give 3.
     */
    static int moneyOffsetX;
    static int moneyOffsetY;
    static Sprite playerSprite;
    static int playerFrameWidth;
    static int playerFrameHeight;
    static int playerWidth;
    static int playerHeight;
    static Sprite creatureSprite;
    static int creatureWidth;
    static int creatureHeight;
    static Sprite debrisSprite;
    static Sprite burstSprite;
    /**
     * Half a burst frame each way, so a burst can be drawn centred on a point.
     */
    static int burstOffsetX;
    static int burstOffsetY;
    private static Image panelBackground;
    static int panelY;
    static int panelHeight;
    static Image panelImage;
    static int panelImageWidth;
    static int panelImageHeight;
    static Sprite boxSprite;
    /**
     * Width of one of the box sheet's three frames.
     */
    static int boxSegmentWidth;
    static int boxHeight;
    static Image bottomBar;
    static int bottomBarWidth;
    static int bottomBarHeight;
    static Image controlBar;
    static int controlBarWidth;
    static int controlBarHeight;
    static Sprite directionSprite;
    static int directionSpriteWidth;
    static Sprite arrowSprite;
    static int arrowWidth;
    static int arrowHeight;
    static Image skyEdgeImage;
    static int skyEdgeWidth;
    static int skyEdgeHeight;
    static Sprite sparkleSprite;
    static int sparkleHeight;
    static Sprite snowSprite;
    static Image coinIcon;
    static int coinIconWidth;
    static Image coinCounterIcon;
    static int coinCounterWidth;
    private static Image wallImage;
    static int wallWidth;
    static Image groundImage;
    static int groundWidth;
    static int groundHeight;
    static Image bgImage1;

    // theme decorations, loaded by loadTheme and released by freeTheme
    static Image bgImage0;
    static Image bgImage2;
    static Image tankImage;
    static int tankWidth;
    static int tankHeight;
    static Sprite tankSprite;
    static int tankSpriteWidth;
    static int tankSpriteHeight;
    static Image topLeftImage;
    static Image topRightImage;
    /**
     * Shared by both corner images, because the right one is made by mirroring the left.
     */
    static int topImageWidth;

    /**
     * ImageLoader.load throws a RuntimeException on any image it cannot read, so one bad path
     * stops this method midway, with the fields before it already set.
     */
    static void loadMenu() {
        TextRenderer.load();
        flagSprite = ImageLoader.load("/b_flags.png", 6, 1);
        flagWidth = flagSprite.getWidth();
        flagHeight = flagSprite.getHeight();
        cursorImage = ImageLoader.load("/b_cursor.png");
        musicSprite = ImageLoader.load("/b_music.png", 2, 1);
        musicIconWidth = musicSprite.getWidth();
        musicIconHeight = musicSprite.getHeight();
        bannerImage = ImageLoader.load("/b_banner.png");
        bannerHeight = bannerImage.getHeight();
        waitImage = ImageLoader.load("/b_wait.png");
    }

    /**
     * Only the image references are dropped, so the images can be collected; the measured sizes
     * keep their values.
     */
    static void unloadMenu() {
        flagSprite = null;
        cursorImage = null;
        musicSprite = null;
        bannerImage = null;
        waitImage = null;
    }

    static void paintBanner(Graphics g, int y) {
        // Anchor 0 draws from the top-left corner, so y is the banner's top edge and the x
        // expression centres it across the screen.
        g.drawImage(bannerImage, (Screen.width - bannerImage.getWidth()) >> 1, y, 0);
    }

    static void paintWaitScreen(Graphics g) {
        // Centred both ways on the middle of the screen.
        g.drawImage(waitImage, Screen.width >> 1, Screen.height >> 1, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Wraps the text at its spaces into lines that leave margin pixels free on either side. */
    static void setCaption(String text, int margin) {
        Vector lines = new Vector();
        int start = 0;
        int end = 0;
        // start is the first character of the line being built, and end is the space after its
        // last word that fits. Each pass measures the line up to the next space. When that
        // overflows the width, less both margins, the line is closed at end. With a screen 240 px
        // wide and a margin of 20, the limit is 200 px.
        while (end < text.length()) {
            int next = text.indexOf(' ', end + 1);
            next = next < 0 ? text.length() : next;
            // The end > start test keeps a word wider than the limit from closing an empty line;
            // that word goes alone on its line instead.
            if (end > start && TextRenderer.stringWidth(text.substring(start, next), 1) > Screen.width - 2 * margin) {
                lines.addElement(text.substring(start, end));
                start = end + 1;
            }
            end = next;
        }
        // The rest after the last break becomes the final line, so an empty text still gives one
        // empty line and captionHeight is one line tall.
        lines.addElement(text.substring(start));
        captionLines = new String[lines.size()];
        lines.copyInto(captionLines);
        captionHeight = captionLines.length * TextRenderer.lineHeight(1);
    }

    static void paintCaption(Graphics g, int y) {
        for (int i = 0; i < captionLines.length; i++) {
            // Each line is centred on its own width, and y moves down one line height of font 1
            // per line.
            TextRenderer.drawString(g, (Screen.width - TextRenderer.stringWidth(captionLines[i], 1)) >> 1, y,
                    captionLines[i], 1);
            y += TextRenderer.lineHeight(1);
        }
    }

    /**
     * The frame counts given to ImageLoader fix each sheet's frame size: 5 buttons, 10 icons, 10
     * of each character size, and 3 theme previews of each size.
     */
    static void loadMenuImages() {
        windowTile1 = ImageLoader.load("/b_window1.png");
        windowTile1Height = windowTile1.getHeight();
        windowTile2 = ImageLoader.load("/b_window2.png");
        windowTile2Height = windowTile2.getHeight();
        playButtonImage = ImageLoader.load("/b_play.png");
        playWidth = playButtonImage.getWidth();
        playHeight = playButtonImage.getHeight();
        buttonSprite = ImageLoader.load("/b_buttons.png", 5, 1);
        buttonWidth = buttonSprite.getWidth();
        menuSelSand = ImageLoader.load("/b_sel_button.png");
        menuSelBlue = ImageLoader.load("/b_sel_play.png");
        iconSprite = ImageLoader.load("/b_icons.png", 10, 1);
        iconWidth = iconSprite.getWidth();
        iconHeight = iconSprite.getHeight();
        charBigSprite = ImageLoader.load("/b_chars_big.png", 10, 1);
        charBigWidth = charBigSprite.getWidth();
        charBigHeight = charBigSprite.getHeight();
        menuSmallCharSprite = ImageLoader.load("/b_chars_small.png", 10, 1);
        menuSmallCharWidth = menuSmallCharSprite.getWidth();
        menuSmallCharHeight = menuSmallCharSprite.getHeight();
        selectorImage = ImageLoader.load("/b_selector.png");
        lockImage = ImageLoader.load("/b_lock.png");
        lockWidth = lockImage.getWidth();
        lockHeight = lockImage.getHeight();
        cornerImage = ImageLoader.load("/b_corner.png");
        cornerWidth = cornerImage.getWidth();
        cornerHeight = cornerImage.getHeight();
        selectedImage = ImageLoader.load("/b_selected.png");
        selectedWidth = selectedImage.getWidth();
        selectedHeight = selectedImage.getHeight();
        levelPreviewSprite = ImageLoader.load("/b_themes_big.png", 3, 1);
        levelPreviewWidth = levelPreviewSprite.getWidth();
        levelPreviewHeight = levelPreviewSprite.getHeight();
        levelSmallSprite = ImageLoader.load("/b_themes_small.png", 3, 1);
        levelSmallWidth = levelSmallSprite.getWidth();
        levelSmallHeight = levelSmallSprite.getHeight();
        quitImage = ImageLoader.load("/b_quit.png");
    }

    static void drawWindowTop(Graphics g, int y) {
        g.drawImage(windowTile1, (Screen.width - windowTile1.getWidth()) >> 1, y, 0);
    }

    static void drawWindowBottom(Graphics g, int y) {
        g.drawImage(windowTile2, (Screen.width - windowTile2.getWidth()) >> 1, y, 0);
    }

    static void drawLeftIcon(int frame, Graphics g) {
        iconSprite.setFrame(frame);
        // The icon is inset 2 px from the left and bottom edges; drawRightIcon uses the same inset
        // from the right.
        iconSprite.setPosition(2, Screen.height - iconHeight - 2);
        iconSprite.paint(g);
    }

    static void drawRightIcon(int frame, Graphics g) {
        iconSprite.setFrame(frame);
        iconSprite.setPosition(Screen.width - iconWidth - 2, Screen.height - iconHeight - 2);
        iconSprite.paint(g);
    }

    static boolean isOnRightIcon(int x, int y) {
        // The hit area runs from the screen edge to 2 px past the icon. With a 20 px icon, x from
        // 0 to 24 counts, along with the bottom iconHeight + 4 rows.
        return x <= iconWidth + 4 && y >= Screen.height - iconHeight - 4;
    }

    static boolean isOnLeftIcon(int x, int y) {
        // The same hit area mirrored to the right edge; on a 240 px screen with a 20 px icon, x
        // from 216 up counts.
        return x >= Screen.width - iconWidth - 4 && y >= Screen.height - iconHeight - 4;
    }

    /** The bar under a menu's cells, with the caption in it when asked. */
    static void drawPanelWithOptionalTitle(Graphics g, int y, boolean withCaption) {
        // The left corner sits two corner widths in from the left edge. The right one starts three
        // corner widths in from the right, so it ends two widths in. With width 240 and 10 px
        // corners, left is 20, right is 210, and the bar covers 20 to 220.
        int left = cornerWidth << 1;
        int right = Screen.width - left - cornerWidth;
        g.setColor(0x0095AD);
        // The fill spans from the left corner's start to the right corner's start; the corner
        // images are drawn over both ends of it.
        g.fillRect(left, y, right - left, cornerHeight);
        g.drawImage(cornerImage, left, y, 0);
        g.drawImage(cornerImage, right, y, 0);
        if (withCaption) {
            // The caption is centred in the bar's height; a caption taller than the bar gets a
            // negative offset and starts above the bar.
            paintCaption(g, y + ((cornerHeight - captionHeight) >> 1));
        }
    }

    static void loadGameImages() {
        String[] digits = { "/b_digits_score.png", "/b_digits_coins.png", "/b_digits_popup.png" };
        for (int i = 0; i < 3; i++) {
            digitFonts[i] = ImageLoader.load(digits[i]);
            // Each strip holds the ten digits side by side in order, so an 80 px strip gives 8 px
            // glyphs.
            digitSizes[i][0] = digitFonts[i].getWidth() / 10;
            digitSizes[i][1] = digitFonts[i].getHeight();
        }
        blockSprite = ImageLoader.load("/b_blocks.png", 4, 1);
        // The board's cell size is taken from one frame of the four-frame block sheet.
        Screen.cellWidth = blockSprite.getWidth();
        Screen.cellHeight = blockSprite.getHeight();
        floorTileHeight = Screen.cellHeight;
        moneyImage = ImageLoader.load("/b_money.png");
        // These centre the money image in a cell; the right shift halves the spare space.
        moneyOffsetX = (Screen.cellWidth - moneyImage.getWidth()) >> 1;
        moneyOffsetY = (Screen.cellHeight - moneyImage.getHeight()) >> 1;
        playerSprite = ImageLoader.load("/b_player.png", 10, 1);
        playerFrameWidth = playerSprite.getWidth();
        playerFrameHeight = playerSprite.getHeight();
        creatureSprite = ImageLoader.load("/b_creatures.png", 10, 1);
        creatureWidth = creatureSprite.getWidth();
        creatureHeight = creatureSprite.getHeight();
        debrisSprite = ImageLoader.load("/b_debris.png", 7, 1);
        burstSprite = ImageLoader.load("/b_burst.png", 4, 1);
        burstOffsetX = burstSprite.getWidth() >> 1;
        burstOffsetY = burstSprite.getHeight() >> 1;
        panelBackground = ImageLoader.load("/b_panel.png");
        panelHeight = panelBackground.getHeight();
        panelImage = ImageLoader.load("/b_panel_best.png");
        panelImageWidth = panelImage.getWidth();
        panelImageHeight = panelImage.getHeight();
        boxSprite = ImageLoader.load("/b_box.png", 3, 1);
        boxSegmentWidth = boxSprite.getWidth();
        boxHeight = boxSprite.getHeight();
        bottomBar = ImageLoader.load("/b_bottom_bar.png");
        bottomBarWidth = bottomBar.getWidth();
        bottomBarHeight = bottomBar.getHeight();
        controlBar = ImageLoader.load("/b_control_bar.png");
        controlBarWidth = controlBar.getWidth();
        controlBarHeight = controlBar.getHeight();
        directionSprite = ImageLoader.load("/b_direction.png", 2, 1);
        directionSpriteWidth = directionSprite.getWidth();
        arrowSprite = ImageLoader.load("/b_arrows.png", 2, 1);
        arrowWidth = arrowSprite.getWidth();
        arrowHeight = arrowSprite.getHeight();
        skyEdgeImage = ImageLoader.load("/b_sky_edge.png");
        skyEdgeWidth = skyEdgeImage.getWidth();
        skyEdgeHeight = skyEdgeImage.getHeight();
        sparkleSprite = ImageLoader.load("/b_sparkle.png", 4, 1);
        sparkleHeight = sparkleSprite.getHeight();
        snowSprite = ImageLoader.load("/b_snow.png", 2, 1);
        coinIcon = ImageLoader.load("/b_coin.png");
        coinIconWidth = coinIcon.getWidth();
        coinCounterIcon = ImageLoader.load("/b_coin_counter.png");
        coinCounterWidth = coinCounterIcon.getWidth();
        wallImage = ImageLoader.load("/b_wall.png");
        wallWidth = wallImage.getWidth();
        groundImage = ImageLoader.load("/b_ground.png");
        groundWidth = groundImage.getWidth();
        groundHeight = groundImage.getHeight();
        bgImage1 = ImageLoader.load("/b_bubble.png");
    }

    /** Digits of one of the three digit strips, each glyph a tenth of its strip. */
    static void drawDigits(Graphics g, String text, int x, int y, int font, int spacing) {
        for (int i = 0; i < text.length(); i++) {
            // A character that is not a digit gives -1, which shifts the strip one glyph to the
            // right of the clip. That leaves a blank gap one glyph wide.
            int digit = "0123456789".indexOf(text.charAt(i));
            g.setClip(x, y, digitSizes[font][0], digitSizes[font][1]);
            // Only one glyph cell is clipped, and the whole strip is drawn shifted left by digit
            // glyphs so that just that glyph shows. With 8 px glyphs, digit 3 is drawn with the
            // strip at x - 24.
            g.drawImage(digitFonts[font], x - digitSizes[font][0] * digit, y, Graphics.TOP | Graphics.LEFT);
            x += digitSizes[font][0] + spacing;
        }
        // The clip is reset to the full screen, not to any clip the caller had set.
        g.setClip(0, 0, Screen.width, Screen.height);
    }

    static void drawPanel(Graphics g, int y) {
        g.drawImage(panelBackground, (Screen.width - panelBackground.getWidth()) >> 1, y, 0);
    }

    static void drawWall(Graphics g, int x, int y) {
        g.drawImage(wallImage, x, y, 0);
    }

    static void loadTheme(int theme) {
        // The previous theme's images are released first, so only the chosen theme's decorations
        // stay loaded.
        freeTheme();
        String name = "/b_theme" + theme;
        // Themes 0 and 1 get a bubble image and a tank. Theme 0 adds a second bubble and a
        // five-frame fish sheet, and theme 2 gets only corner images. Any other number loads
        // nothing.
        if (theme < 2) {
            bgImage0 = ImageLoader.load(name + "_bubble.png");
            tankImage = ImageLoader.load(name + "_tank.png");
            tankWidth = tankImage.getWidth();
            tankHeight = tankImage.getHeight();
        }
        if (theme == 0) {
            bgImage2 = ImageLoader.load(name + "_bubble2.png");
            tankSprite = ImageLoader.load(name + "_fish.png", 5, 1);
            tankSpriteWidth = tankSprite.getWidth();
            tankSpriteHeight = tankSprite.getHeight();
        }
        if (theme == 2) {
            topLeftImage = ImageLoader.load(name + "_corner.png");
            topImageWidth = topLeftImage.getWidth();
            // The top-right corner is a mirrored copy of the top-left one, made at load time.
            topRightImage = Image.createImage(topLeftImage, 0, 0, topImageWidth, topLeftImage.getHeight(),
                    Sprite.TRANS_MIRROR);
        }
    }

    static void freeTheme() {
        // Only image references are cleared; the tank and corner sizes keep their last values.
        bgImage0 = null;
        bgImage2 = null;
        tankImage = null;
        tankSprite = null;
        topLeftImage = null;
        topRightImage = null;
    }
}
