/*
 * Runs the startup sequence as a state machine shared by paint, update and the input handlers. The
 * first paint reads the canvas size and sets metrics (state 0). The next update loads menu images
 * and lays out a 2×3 flag grid (1). The player then picks a language (2), answers a music prompt
 * (4) and sees a splash image (3), after which the logo slides up to its final place (5) and
 * MainMenu becomes both current and pause scene. Timers count down by update's elapsed time, and
 * input in states 3 and 5 zeroes them to skip the wait.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Startup screen: language selection, music prompt, intro image and logo slide-in. */
public final class SplashScreen implements Scene {
    private Canvas canvas;
    /**
     * Milliseconds left in the current wait.
     */
    private long timer;
    private int state;
    /**
     * Top-left of the flag grid and the gap between flags, set in state 1.
     */
    private int gridX;
    private int gridY;
    private int gridGap;
    /**
     * How far selector2 reaches past a flag on each side, so it is drawn centred over the flag.
     */
    private int selOffsetX;
    private int selOffsetY;
    private int cursorCol;
    private int cursorRow;
    private int gridWidth;
    private int gridHeight;
    private static String language = "en";
    private String musicLabel;
    private int listIndex;
    private int listSize = 5;
    private int logoY = 0;

    SplashScreen(Canvas canvas) {
        this.canvas = canvas;
        this.state = 0;
    }

    public final void show() {
    }

    public final void update(long elapsed) {
        switch (this.state) {
            case 1:
                ScreenRenderer.loadMenuImages();
                ScreenRenderer.loadLogos();
                this.gridGap = ScreenRenderer.flagGap;
                // Centres two flag columns plus one gap: width 240, flag 60, gap 20 give
                // (240-120-20)>>1 = 50.
                this.gridX = Screen.width - 2 * ScreenRenderer.flagWidth - this.gridGap >> 1;
                this.gridY = Screen.height - 3 * ScreenRenderer.flagWidth - 2 * this.gridGap >> 1;
                this.gridWidth = 2 * ScreenRenderer.flagWidth + this.gridGap;
                this.gridHeight = 3 * ScreenRenderer.flagWidth + 2 * this.gridGap;
                this.selOffsetX = ScreenRenderer.selector2Width - ScreenRenderer.flagWidth >> 1;
                this.selOffsetY = ScreenRenderer.selector2Height - ScreenRenderer.flagHeight >> 1;
                this.state = 2;
                ProgressStore.refresh();
                break;
            case 3:
                // While waiting, count down and return without repainting.
                if (this.timer > 0L) {
                    this.timer -= elapsed;
                    return;
                }

                // Splash time is over: start the logo at screen centre, compute its target, and
                // hold it there another 1500 ms before sliding.
                this.timer = 1500L;
                this.logoY = Screen.height >> 1;
                this.state = 5;
                ScreenRenderer.layoutFinalLogo();
                this.canvas.repaint();
                break;
            case 5:
                if (this.timer > 0L) {
                    this.timer -= elapsed;
                    return;
                }

                if (this.logoY != ScreenRenderer.finalLogoY) {
                    // Moves up by finalLogoStep while that stays above the target, else lands on
                    // it exactly. With centre 160, target 105 and step 6, the logo passes 154 …
                    // 106 and then snaps to 105. The update after that finds it in place and opens
                    // the menu.
                    if (this.logoY - ScreenRenderer.finalLogoStep > ScreenRenderer.finalLogoY) {
                        this.logoY -= ScreenRenderer.finalLogoStep;
                    } else {
                        this.logoY -= this.logoY - ScreenRenderer.finalLogoY;
                    }
                    break;
                }

                this.logoY = ScreenRenderer.finalLogoY;
                MainCanvas.currentScene = MainCanvas.pauseScene = new MainMenu(this.canvas);
        }

        this.canvas.repaint();
    }

    public final void paint(Graphics graphics) {
        switch (this.state) {
            case 0:
                // Stays in state 0 until the canvas reports a non-zero size; update only repaints
                // here, so only paint moves on.
                Screen.width = this.canvas.getWidth();
                Screen.height = this.canvas.getHeight();
                ScreenRenderer.setScreenMetrics(Screen.width, Screen.height);
                ScreenRenderer.clearScreen(graphics);
                if (Screen.width != 0 && Screen.height != 0) {
                    this.state = 1;
                    return;
                }

                return;
            case 2:
                ScreenRenderer.clearScreen(graphics);

                // Flags are laid out row-major, two per row: flag i sits at column i % 2, row i /
                // 2, and the cursor cell is matched by the same split.
                for (int i = 0; i < 6; ++i) {
                    ScreenRenderer.flagsSprite.setFrame(i);
                    ScreenRenderer.flagsSprite.setPosition(
                            this.gridX + (i % 2) * (ScreenRenderer.flagWidth + this.gridGap),
                            this.gridY + (i / 2) * (ScreenRenderer.flagHeight + this.gridGap));
                    ScreenRenderer.flagsSprite.paint(graphics);
                    if (i % 2 == this.cursorCol && i / 2 == this.cursorRow) {
                        graphics.drawImage(
                                ScreenRenderer.selector2Image,
                                this.gridX
                                        + (i % 2) * (ScreenRenderer.flagWidth + this.gridGap)
                                        - this.selOffsetX,
                                this.gridY
                                        + (i / 2) * (ScreenRenderer.flagHeight + this.gridGap)
                                        - this.selOffsetY,
                                0);
                    }
                }
                break;
            case 3:
                ScreenRenderer.drawBackground(graphics);
                break;
            case 4:
                ScreenRenderer.clearScreen(graphics);
                TextRenderer.mainFont.drawString(
                        graphics,
                        Screen.width - TextRenderer.stringWidth(this.musicLabel, 0) >> 1,
                        Screen.height - TextRenderer.lineHeight(0) >> 1,
                        this.musicLabel);
                ScreenRenderer.drawLeftButton(5, 3, graphics);
                ScreenRenderer.drawRightButton(7, 3, graphics);
                break;
            case 5:
                ScreenRenderer.clearScreen(graphics);
                graphics.drawImage(ScreenRenderer.logoImage, Screen.width >> 1, this.logoY, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void hide() {
    }

    public final void handleInput() {
        switch (this.state) {
            case 2:
                // The cursor is clamped to the 2×3 grid: columns 0–1, rows 0–2.
                if (KeyState.left && --this.cursorCol < 0) {
                    this.cursorCol = 0;
                }

                if (KeyState.right && ++this.cursorCol > 1) {
                    this.cursorCol = 1;
                }

                if (KeyState.up && --this.cursorRow < 0) {
                    this.cursorRow = 0;
                }

                if (KeyState.down && ++this.cursorRow > 2) {
                    this.cursorRow = 2;
                }

                if (KeyState.fire) {
                    this.applyLanguage();
                }
                break;
            case 3:
                // Any input skips the rest of the splash wait.
                this.timer = 0L;
                return;
            case 4:
                // Confirm turns music on and back turns it off; either one moves on to the splash
                // image.
                if (KeyState.confirm) {
                    Settings.musicOn = true;
                    this.showIntro();
                }

                if (KeyState.back) {
                    Settings.musicOn = false;
                    this.showIntro();
                }
                break;
            case 5:
                this.timer = 0L;
                return;
            case 6:
                if (KeyState.up && --this.listIndex < 0) {
                    this.listIndex = 0;
                }

                if (KeyState.down && ++this.listIndex >= this.listSize) {
                    this.listIndex = this.listSize - 1;
                }

                if (KeyState.fire) {
                    MainCanvas.currentScene = MainCanvas.pauseScene = new MainMenu(this.canvas);
                }
        }
    }

    public final void pointerDragged(int x, int y) {
    }

    /**
     * Taps in the bottom-left strip act as confirm and taps in the bottom-right strip as back,
     * then reuse handleInput. Other taps only matter on the flag grid or to skip waits.
     */
    public final void pointerPressed(int x, int y) {
        if (ScreenRenderer.isRightHit(x, y)) {
            KeyState.confirm = true;
            KeyState.back = false;
            this.handleInput();
        } else if (ScreenRenderer.isLeftHit(x, y)) {
            KeyState.confirm = false;
            KeyState.back = true;
            this.handleInput();
        } else {
            switch (this.state) {
                case 2:
                    if (x > this.gridX && x < this.gridX + this.gridWidth
                            && y > this.gridY && y < this.gridY + this.gridHeight) {
                        // Maps the tap proportionally across the grid, gaps included: grid width
                        // 140 and a tap 100 px in give 100*2/140 = 1.
                        this.cursorCol = (x - this.gridX) * 2 / this.gridWidth;
                        this.cursorRow = (y - this.gridY) * 3 / this.gridHeight;
                        this.applyLanguage();
                    }
                    break;
                case 3:
                    this.timer = 0L;
                    return;
                case 5:
                    this.timer = 0L;
            }
        }
    }

    public final void pointerReleased(int x, int y) {
    }

    private void showIntro() {
        // Loads the image drawBackground centres and starts the 1500 ms wait of state 3.
        ScreenRenderer.splashImage = ImageLoader.load("/inl.png");
        this.timer = 1500L;
        this.state = 3;
        this.canvas.repaint();
    }

    private void applyLanguage() {
        // The flag index is row*2 + col, the same numbering paint uses for flag frames.
        switch ((this.cursorRow << 1) + this.cursorCol) {
            case 0:
                language = "pt";
                break;
            case 1:
                language = "fr";
                break;
            case 2:
                language = "es";
                break;
            case 3:
                language = "en";
                break;
            case 4:
                language = "it";
                break;
            case 5:
                language = "de";
        }

        // The language path is set first; then the music prompt label is fetched and upper-cased
        // for state 4 to draw.
        TextLoader.textPath = "/lang/" + language + "/text.txt";
        this.musicLabel = App.texts.get("ENABLE_MUSIC").toUpperCase();
        this.state = 4;
        this.canvas.repaint();
    }
}
