/*
 * Runs the title menu as a state machine keyed by the int state. State 0 builds the localised
 * labels and layout, state 1 is the menu list, 4 the scrolling instructions, 5 the about screen, 8
 * the quit confirmation and 12 a paged level-select grid. update advances the state and repaints,
 * handleInput reads KeyState flags for the current state, and paint draws what that state shows.
 * Pointer taps become KeyState flags or menu picks and go back through handleInput or
 * activateItem. Starting play replaces the current scene with a new GameScreen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MainMenu implements Scene {

	/**
	 * Cursor cell in the 5 x 5 level-select grid, each clamped to 0..4.
	 */
	private int selectedColumn = 0;
	private int selectedRow = 0;
	/**
	 * Holds elapsed milliseconds in state 12; blinkOn flips each time it passes 250.
	 */
	private int animTimer = 0;
	private boolean blinkOn = false;

	private Canvas canvas;
	private int state;

	private StringBuffer textBuffer = new StringBuffer();
	private String[] menuLabels;
	/**
	 * Per item, [0] is the x of the left selector marker and [1] the x of the right one.
	 */
	private int[][] menuBounds;
	private int[] itemX;
	private int menuY;
	private int highlightOffset;
	private int itemSpacing;
	private int menuHeight;
	private int selectedItem;
	private int itemCount = 5;
	private int gridX;
	private int gridY;
	/**
	 * Level number worked out for each grid cell while painting state 12.
	 */
	private int pieceIndex;
	private int gridCols = 5;
	private int gridRows = 5;
	/**
	 * Level-select page, clamped to 0..2; it also picks the sprite frame and colour of that page.
	 */
	private int frame = 0;
	private int dialogY;
	private boolean showAuthor = true;
	private int dialogX;
	private int dialogTextY;

	/**
	 * Starts in state 0 so the first update builds the menu. The player is stopped, enabled or
	 * muted from Settings.musicOn, then started again.
	 */
	MainMenu(Canvas canvas) {
		this.canvas = canvas;

		state = 0;
		KeyState.repeatDelay = 9999;
		KeyState.repeatTime = 0;
		KeyState.repeating = false;
		App.player.stopAll();
		App.player.setEnabled(Settings.musicOn);
		App.player.play(0, -1);
	}

	public final void update(long dt) {
		int b;
		switch (state) {

		case 0:
			// Runs once: it ends by switching to state 1, so labels and layout are not rebuilt
			// each frame.
			itemCount = 5;
			menuLabels = new String[itemCount];
			itemX = new int[itemCount];
			menuBounds = new int[itemCount][2];
			menuLabels[0] = App.texts.get("PLAY").toUpperCase();
			menuLabels[1] = App.texts.get("INSTRUCTIONS").toUpperCase();
			menuLabels[2] = App.texts.get("ABOUT").toUpperCase();
			menuLabels[3] = App.texts.get("MUSIC").toUpperCase() + " "
					+ ((Settings.musicOn) ? App.texts.get("ON").toUpperCase()
							: App.texts.get("OFF").toUpperCase());
			menuLabels[4] = App.texts.get("QUIT").toUpperCase();

			for (b = 0; b < itemCount; b++) {
				// Centres each label; on a 240-pixel screen a label 80 wide starts at 80. The left
				// marker sits two selector widths before the text, the right one a single width
				// past its end.
				itemX[b] = (Screen.width - TextRenderer.stringWidth(menuLabels[b], 0)) >> 1;
				menuBounds[b][0] = itemX[b] - (ScreenRenderer.menuSelWidth << 1);
				menuBounds[b][1] = itemX[b]
						+ TextRenderer.stringWidth(menuLabels[b], 0)
						+ ScreenRenderer.menuSelWidth;
			}

			itemSpacing = ScreenRenderer.logoSpacing + TextRenderer.lineHeight(0);
			// finalLogoY is the logo's centre, since paint draws it with VCENTER, so the menu
			// starts one line below the logo's bottom edge.
			menuY = (ScreenRenderer.finalLogoY + (ScreenRenderer.logoHeight >> 1))
					+ TextRenderer.lineHeight(0);
			highlightOffset = ((TextRenderer.lineHeight(0) - ScreenRenderer.menuSelHeight) >> 1) - 1;

			// Used by pointerPressed to hit-test taps on the list.
			menuHeight = itemCount * itemSpacing;

			state = 1;

			canvas.repaint();
			break;
		case 1:

			break;
		case 12:
			animTimer += dt;
			if (animTimer > 250) {
				// Subtracting 250 instead of zeroing keeps the overshoot, so 270 ms leaves 20 and
				// the blink rate does not drift.
				animTimer = animTimer - 250;
				blinkOn = !blinkOn;
			}
			break;

		}
		canvas.repaint();

	}

	public final void handleInput() {
		switch (state) {
		case 0:
			return;

		case 1:
			// Up and down clamp at the first and last item, with no wrap-around.
			if (KeyState.up) {
				selectedItem--;
				if (selectedItem < 0) {
					selectedItem = 0;
				}
			}
			if (KeyState.down) {
				selectedItem++;
				if (selectedItem >= itemCount) {
					selectedItem = itemCount - 1;
				}
			}

			if (KeyState.fire) {
				activateItem();
				return;
			}
			break;

		case 2:
			break;

		// The instructions list scrolls with up and down, and back returns to the menu.
		case 4:
			if (KeyState.up) {
				ScreenRenderer.scrollListUp();
			}
			if (KeyState.down) {
				ScreenRenderer.scrollListDown();
			}
			if (KeyState.back) {
				state = 1;

			}
			canvas.repaint();
			return;

		case 5:
			if (KeyState.back) {
				state = 1;
				return;
			}
			break;
		case 7:
			return;
		case 8:
			// Confirm saves the progress and exits the application.
			if (KeyState.confirm) {
				ProgressStore.shutdown();
				App.exit();
			}
			if (KeyState.back) {
				state = 1;
				return;
			}
			break;

		case 12:
			// Stepping left past column 0 moves to column 4 of the previous page. On page 0 the
			// page stays 0 but the column still wraps to 4; right works the same way up to page 2.
			if (KeyState.left) {
				selectedColumn--;
				if (selectedColumn < 0) {
					frame--;
					if (frame <= 0) {
						frame = 0;
					}
					selectedColumn = 4;
				}
			}
			if (KeyState.right) {
				selectedColumn++;
				if (selectedColumn > 4) {
					frame++;
					if (frame >= 2) {
						frame = 2;
					}
					selectedColumn = 0;
				}
			}
			if (KeyState.up) {
				selectedRow--;
				if (selectedRow < 0) {
					selectedRow = 0;
				}
			}
			if (KeyState.down) {
				selectedRow++;
				if (selectedRow > 4) {
					selectedRow = 4;
				}
			}
			if (KeyState.fire) {
				openGame();
			}
			if (KeyState.back) {
				// take back
				state = 1;
			}
			break;
		default:
			break;
		}
	}

	public final void onHide() {
	}

	/**
	 * Acts on selectedItem, which the keys or pointerPressed set just before.
	 */
	private void activateItem() {
		if (selectedItem == 0) {
			openGame();
			return;
		}
		if (selectedItem == 1) {
			ScreenRenderer.setWindowLayout(ScreenRenderer.maxCols,
					ScreenRenderer.cols,0);
			dialogY = (TextRenderer.lineHeight(0) >> 1);
			textBuffer.setLength(0);
			textBuffer.append(App.texts.get("INSTRUCTIONS_KEY").toUpperCase());
			// The instructions are wrapped to the table width minus windowWidth, keeping the text
			// clear of the scroll arrows drawn over the table.
			ScreenRenderer.wrapText(
					textBuffer.toString(),
					ScreenRenderer.getTableWidth() - ScreenRenderer.windowWidth,
							ScreenRenderer.getTableHeight(), 1);
			state = 4;
			return;
		}
		if (selectedItem == 2) {
			ScreenRenderer.setWindowLayout(ScreenRenderer.maxCols,
					ScreenRenderer.cols,0);
			// The about text starts one and a half logo heights down, below the second logo drawn
			// at the top of the table, and the wrap height is cut by the same amount.
			dialogY = (TextRenderer.lineHeight(0) >> 1)
					+ (3 * ScreenRenderer.logoHeight / 2);
			textBuffer.setLength(0);
			// With showAuthor set only the fixed name line is shown; otherwise the MIDlet-Name
			// property is put first.
			if (showAuthor) {
				textBuffer.append("ACME GAMES \n");
			} else {
				textBuffer.append(App.midlet.getAppProperty(
						BundleManager.rewriteJadParam1("MIDlet-Name"))
						.toUpperCase());
				textBuffer.append("\n ACME GAMES \n");
			}
			textBuffer.append("V ");
			textBuffer.append(App.midlet.getAppProperty(BundleManager
					.rewriteJadParam1("MIDlet-Version")));
			ScreenRenderer.wrapText(textBuffer.toString(),
					ScreenRenderer.getTableWidth(),
							ScreenRenderer.getTableHeight()
									- (3 * ScreenRenderer.logoHeight / 2), 1);
			state = 5;
			return;
		}
		if (selectedItem == 3) {
			Settings.musicOn = !Settings.musicOn;
			App.player.setEnabled(Settings.musicOn);
			App.player.play(0, -1);
			// The label is rebuilt in place, so the ON or OFF change shows without returning to
			// state 0.
			menuLabels[3] = App.texts.get("MUSIC").toUpperCase()
					+ " "
					+ ((Settings.musicOn) ? App.texts.get("ON").toUpperCase()
							: App.texts.get("OFF").toUpperCase());
			return;
		}
		if (selectedItem == 4) {
			ScreenRenderer.setWindowLayout(ScreenRenderer.rows,
					ScreenRenderer.margin,0);
			textBuffer.setLength(0);
			textBuffer.append(App.texts.get("REALLY_QUIT").toUpperCase());
			// Centres the question measured with font index 1 and centres its line vertically
			// inside the table.
			dialogX = (Screen.width - TextRenderer.stringWidth(textBuffer.toString(), 1)) >> 1;
			dialogTextY = (ScreenRenderer.getTableHeight() - TextRenderer.lineHeight(0)) >> 1;
			state = 8;
		}

	}

	private void openGame() {
		// Sets both the current scene and the play scene to one fresh GameScreen, so each start of
		// play begins a new game object.
		MainCanvas.currentScene = MainCanvas.playScene = new GameScreen(canvas);
	}

	public final void paint(Graphics g) {

		switch (state) {
		case 0:
			return;
		case 1:
			// main menu

			ScreenRenderer.clearScreen(g);

			// Each item gets two selector markers, frame 4 for the selected item and 3 for the
			// others.
			for (int c = 0; c < menuLabels.length; c++) {
				TextRenderer.mainFont.drawString(g, itemX[c],
						menuY + c * itemSpacing, menuLabels[c]);
				ScreenRenderer.menuSelector
						.setFrame((selectedItem == c) ? 4 : 3);
				ScreenRenderer.menuSelector.setPosition(menuBounds[c][0], menuY
						+ highlightOffset + c * itemSpacing);
				ScreenRenderer.menuSelector.paint(g);
				ScreenRenderer.menuSelector
						.setFrame((selectedItem == c) ? 4 : 3);
				ScreenRenderer.menuSelector.setPosition(menuBounds[c][1], menuY
						+ highlightOffset + c * itemSpacing);
				ScreenRenderer.menuSelector.paint(g);
			}

			g.drawImage(ScreenRenderer.logoImage, Screen.width >> 1,
					ScreenRenderer.finalLogoY, Graphics.HCENTER | Graphics.VCENTER);
			return;
		case 2:
			return;
		case 4:
			// scroll list view

			ScreenRenderer.clearScreen(g);

			g.drawImage(ScreenRenderer.logoImage, Screen.width >> 1,
					ScreenRenderer.finalLogoY, Graphics.HCENTER | Graphics.VCENTER);

			ScreenRenderer.drawPauseTable(g);

			ScreenRenderer.drawRightButton(9, 3, g);

			ScreenRenderer.drawTextList(g, ScreenRenderer.getTableY()
					+ dialogY);

			ScreenRenderer.drawScrollArrows(g);
			return;
		case 5:
			// scroll list view

			ScreenRenderer.clearScreen(g);

			g.drawImage(ScreenRenderer.logoImage, Screen.width >> 1,
					ScreenRenderer.finalLogoY, Graphics.HCENTER | Graphics.VCENTER);

			ScreenRenderer.drawPauseTable(g);

			g.drawImage(ScreenRenderer.logo2Image, Screen.width >> 1,
					ScreenRenderer.getTableY() + ScreenRenderer.logoHeight,
					Graphics.HCENTER | Graphics.VCENTER);

			ScreenRenderer.drawTextList(g, ScreenRenderer.getTableY()
					+ dialogY);

			ScreenRenderer.drawRightButton(9, 3, g);
			return;

		case 8:
			drawDialog(g);
			return;

		case 10:
			drawDialog(g);
			return;

		case 11:
			drawDialog(g);
			return;

		case 12:

			g.setColor(0x000000);
			g.fillRect(0, 0, Screen.width, Screen.height);
			gridX = 0;
			gridY = 0;
			for (int a = 0; a < gridCols; a++) {
				for (int b = 0; b < gridRows; b++) {
					ScreenRenderer.lvlSelSprite.setFrame(frame);
					ScreenRenderer.lvlSelSprite.setPosition(gridX, gridY);
					ScreenRenderer.lvlSelSprite.paint(g);
					if ((blinkOn && selectedColumn == a && selectedRow == b)) {
						g.drawImage(ScreenRenderer.selector1Image, gridX, gridY, 0);
					}
					// Levels run down each column, 25 per page; page 1, column 2, row 3 gives 3 *
					// 5 + 2 + 25 = 42.
					pieceIndex = (b * gridCols + a) + (frame * 25);
					// A star value of 5 is drawn as a lock, with no number or stars.
					if (GameData.levelStars[pieceIndex] == 5) {
						ScreenRenderer.lockSprite.setFrame(frame);
						ScreenRenderer.lockSprite.setPosition(gridX, gridY);
						ScreenRenderer.lockSprite.paint(g);

					} else {
						ScreenRenderer.drawNumber(
								g,
								Integer.toString(pieceIndex),
										gridX
												+ ((pieceIndex < 10) ? 0
														: (0 - (ScreenRenderer.numberSizes[frame][0] >> 1))),
														gridY, frame);
						// three stars, the earned ones in the page colour
						for (int star = 0; star < 3; star++) {
							ScreenRenderer.menuSelector.setFrame(
									(star < GameData.levelStars[pieceIndex]) ? frame : 3);
							ScreenRenderer.menuSelector.setPosition(gridX + star
									* ScreenRenderer.menuSelWidth, gridY);
							ScreenRenderer.menuSelector.paint(g);
						}
					}
					gridY += ScreenRenderer.lvlSelHeight;

				}
				gridX += ScreenRenderer.lvlSelWidth;
				// Rows step down within a column, and gridY goes back to the top before the next
				// column.
				gridY = 0;
			}
			ScreenRenderer.drawRightButton(9, frame, g);

			break;
		}
	}

	private void drawDialog(Graphics g) {
		ScreenRenderer.clearScreen(g);

		g.drawImage(ScreenRenderer.logoImage, Screen.width >> 1,
				ScreenRenderer.finalLogoY, Graphics.HCENTER | Graphics.VCENTER);

		ScreenRenderer.drawPauseTable(g);

		TextRenderer.dialogFont.drawString(g, dialogX,
						ScreenRenderer.getTableY() + dialogTextY,
						textBuffer.toString());

		ScreenRenderer.drawLeftButton(10, 3, g);

		ScreenRenderer.drawRightButton(6, 3, g);
	}

	public final void onShow() {

	}

	public final void pointerPressed(int x, int y) {
		// Taps on the right or left soft button set confirm or back and run handleInput as if a
		// key had been pressed; the flags are not cleared here.
		if (ScreenRenderer.isRightHit(x, y)) {
			KeyState.confirm = true;
			KeyState.back = false;
			this.handleInput();
			return;
		}
		if (ScreenRenderer.isLeftHit(x, y)) {
			KeyState.confirm = false;
			KeyState.back = true;
			this.handleInput();
			return;
		}
		switch (state) {
		case 1:
			// main menu
			if (y > menuY && y < (menuY + menuHeight)) {
				// Maps the tap to a row; menuY 100, spacing 30 and y 165 give item 2, which is
				// activated at once.
				selectedItem = (y - menuY) / itemSpacing;
				activateItem();
			}
			break;
		}

	}

	public final void pointerDragged(int x, int y) {
		switch (state) {
		case 4:
			// scroll list
			ScreenRenderer.updateScrollTo(y);
			break;
		}
	}

	public final void pointerReleased(int x, int y) {

	}

}
