/*
 * Holds one puzzle board. It loads a level file into a tile layout, builds a Cell for each
 * non-empty tile and half as many Pieces, then lets a cursor move over the grid and link two cells
 * of equal tile value with a piece. Cursor moves go through canMove, which only checks bounds when
 * nothing is selected and otherwise defers to the selected Piece. handleTap starts, completes or
 * cancels a piece and sets the static solved flag once every piece is connected. loadLevel must
 * run before the other instance methods, since it allocates tiles, cells and pieces and computes
 * the screen geometry.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class LevelGrid {
	private int cols;
	private int rows;
	private int tileW;
	private int tileH;
	private int stepX;
	private int stepY;
	private int level = 0;
	private int cursorCol;
	private int cursorRow;
	private int originX;
	private int originY;
	private int spriteOffX;
	private int spriteOffY;
	private int boardW;
	private int boardH;
	/**
	 * tiles is indexed [row][col] while cells is indexed [col][row]; every access in this class
	 * keeps that order, so swapping one index breaks non-square levels.
	 */
	private int[][] tiles; // layout
	private Cell[][] cells;
	private Cell lastCell;
	private int cellCount = 0;
	private int pieceCount = 0;
	private Piece selectedPiece = null;
	private Piece[] pieces;
	/**
	 * Shared with whichever Piece is selected through setPathMatrix, and reallocated with the
	 * level's size on each successful read.
	 */
	private static int pathMatrix[][];
	/**
	 * Static so isSolved and clearSolved work without an instance; handleTap sets it and loadLevel
	 * and reset clear it.
	 */
	private static boolean solved = false;
	private boolean moved = false;

	private Cell tempCell;

	private StringBuffer coverageText = new StringBuffer();
	private StringBuffer movesText = new StringBuffer();

	private int coverageY = 15;
	private int movesY = 15;

	private int coverageX = 0;
	private int movesX = 0;

	/**
	 * Creates a Cell for each nonzero tile byte, then cellCount / 2 pieces, since each piece joins
	 * two cells; 12 filled tiles give 6 pieces, and integer division drops the remainder of an odd
	 * count.
	 */
	final void loadLevel(int nlevel) {
		System.out.println("initujem level: " + nlevel);
		int a;
		int b;

		this.level = nlevel;

		readLevel(this.level);

		cellCount = 0;
		for (a = 0; a < cols; a++) {
			for (b = 0; b < rows; b++) {
				if (tiles[b][a] != TILE_EMPTY) {
					cells[a][b] = new Cell(tileValue(tiles, a, b));
					cellCount++;
				}
			}
		}

		pieces = new Piece[cellCount / 2];
		pieceCount = pieces.length;
		for (a = 0; a < pieceCount; a++) {
			pieces[a] = new Piece(cols, rows, stepX, stepY, a);
		}
		selectedPiece = null;
		solved = false;
		GameData.coverage = 0;
		GameData.moves = 0;
		updateMovesText();
	}

	private static final int TILE_EMPTY = 0;

	/**
	 * Builds the resource name "/l" + (level + 1) + ".b" before BundleManager rewrites it, so
	 * level 0 reads /l1.b. The format is one byte for columns, one for rows, then cols * rows tile
	 * bytes in row-major order. A read failure is only printed.
	 */
	private void readLevel(int level) {
		int a;
		// These 6 x 6 defaults stay in force only if the stream fails before both size bytes are
		// read.
		cols = 6;
		rows = 6;
		try {
			InputStream is = ImageLoader.owner.getResourceAsStream(
					BundleManager.rewriteResource1("/l" + (level + 1) + ".b"));
			DataInputStream dis = new DataInputStream(is);
			cols = dis.readByte();
			rows = dis.readByte();
			pathMatrix = new int[rows][cols];
			cells = new Cell[cols][rows];
			tiles = new int[rows][cols];
			int count = cols * rows;
			int c = 0;
			int d = 0;
			for (a = 0; a < count; a++) {
				tiles[d][c] = dis.readByte();
				c++;
				// The column wraps to the next row after cols bytes; with cols 6 the seventh byte
				// lands in tiles[1][0].
				if (c > cols - 1) {
					d++;
					c = 0;
				}
			}

			dis.close();
			is.close();
			System.gc();
		} catch (Exception e) {
			System.out.println("nacitavanie: " + e.toString());
		}

		tileW = ScreenRenderer.selWidth;
		tileH = ScreenRenderer.selHeight;
		// The step is one pixel less than the tile size, so neighbouring tiles overlap by one
		// pixel and share their border line.
		stepX = tileW - 1;
		stepY = tileH - 1;
		cursorCol = 0;
		cursorRow = 0;

		// Centres the board; a 240-pixel screen with 6 columns and step 35 gives (240 - 210) >> 1
		// = 15.
		originX = ((Screen.width - (cols * stepX)) >> 1);
		originY = ((Screen.height - (rows * stepY)) >> 1);

		boardW = cols * stepX;
		boardH = rows * stepY;

		// Centres the node sprite inside its tile.
		spriteOffX = (tileW - ScreenRenderer.nodeWidth) >> 1;
		spriteOffY = (tileH - ScreenRenderer.nodeHeight) >> 1;

		// Places the coverage line halfway through the space above the board; originY 40 and line
		// height 12 give (40 - 12) >> 1 = 14.
		coverageY = originY - TextRenderer.lineHeight(0);
		coverageY = coverageY >> 1;
		// The moves line sits one and a half lines below the board and is clamped so its whole
		// line stays on screen.
		movesY = coverageY + ScreenRenderer.selHeight * rows + 3 * TextRenderer.lineHeight(0) / 2;
		if (movesY + TextRenderer.lineHeight(0) > Screen.height) {
			movesY = Screen.height - TextRenderer.lineHeight(0);
		}
	}

	/**
	 * The cursor changes only when canMove accepts the step, and the result is also kept in moved.
	 */
	final boolean moveUp() {
		moved = canMove(cursorCol, cursorRow, cursorCol, cursorRow - 1);
		cursorRow = (moved ? (cursorRow - 1) : cursorRow);
		return moved;
	}

	final boolean moveDown() {
		moved = canMove(cursorCol, cursorRow, cursorCol, cursorRow + 1);
		cursorRow = (moved ? (cursorRow + 1) : cursorRow);
		return moved;
	}

	final boolean moveLeft() {
		moved = canMove(cursorCol, cursorRow, cursorCol - 1, cursorRow);
		cursorCol = (moved ? (cursorCol - 1) : cursorCol);
		return moved;
	}

	final boolean moveRight() {
		moved = canMove(cursorCol, cursorRow, cursorCol + 1, cursorRow);
		cursorCol = (moved ? (cursorCol + 1) : cursorCol);
		return moved;
	}

	/**
	 * With no piece selected, any in-bounds target is allowed. With one, the piece decides, and is
	 * told whether the source square holds a cell.
	 */
	private boolean canMove(int x0, int y0, int x, int y) {
		if (selectedPiece == null) {
			if (x < 0) {
				return false;
			}
			if (x >= cols) {
				return false;
			}
			if (y < 0) {
				return false;
			}
			if (y >= rows) {
				return false;
			}
			return true;
		}
		return selectedPiece.acceptsMove(x0, y0, x, y, hasCell(x0, y0));
	}

	final void handleTap() {
		int a;
		if (hasCell(cursorCol, cursorRow)) {

			if (selectedPiece == null) {
				// Tapping an already linked cell picks up its piece: the piece is reset, the link
				// marks on its old ends are cleared, and drawing restarts from this cell.
				if (cellAt(cursorCol, cursorRow).isLinked()) {
					System.out.println("ups 1");
					a = cellAt(cursorCol, cursorRow).getPieceIndex();
					selectedPiece = pieces[a];
					selectedPiece.setPathMatrix(pathMatrix);
					selectedPiece.reset();
					if (selectedPiece != null) {
						releasePiece(selectedPiece);
					}
					selectedPiece.start(cursorCol, cursorRow);
					lastCell = cellAt(cursorCol, cursorRow);
					return;
				}

				// Otherwise the first unconnected piece is taken, coloured like the tapped cell,
				// and given the tile value its other end must match.
				lastCell = cellAt(cursorCol, cursorRow);
				selectedPiece = null;
				for (a = 0; a < pieceCount; a++) {
					if (!pieces[a].isConnected()) {
						selectedPiece = pieces[a];
						break;
					}
				}

				selectedPiece.setPathMatrix(pathMatrix);
				selectedPiece.setColor(cells[cursorCol][cursorRow].getColor());
				selectedPiece.setTileValue(tileValue(tiles, cursorCol, cursorRow));
				selectedPiece.start(cursorCol, cursorRow);
				return;
			}

			// A cell of another value cancels the piece, and so does tapping the start cell
			// (lastCell) again; any other cell of the same value completes it.
			if (selectedPiece.getTileValue() != tileValue(tiles, cursorCol, cursorRow)) {
				selectedPiece.reset();
				releasePiece(selectedPiece);
			} else {
				if (cellAt(cursorCol, cursorRow) != lastCell) {

					GameData.moves++;
					updateMovesText();

					selectedPiece.finish(cursorCol, cursorRow);

					// Both endpoints get the piece index so a later tap on either end finds this
					// piece.
					cellAt(selectedPiece.getStartX(), selectedPiece.getStartY())
							.setPieceIndex(selectedPiece.getIndex());
					cellAt(selectedPiece.getStartX(), selectedPiece.getStartY()).markLinked();
					cellAt(selectedPiece.getEndX(), selectedPiece.getEndY())
							.setPieceIndex(selectedPiece.getIndex());
					cellAt(selectedPiece.getEndX(), selectedPiece.getEndY()).markLinked();

					for (a = 0; a < pieceCount; a++) {
						if (!pieces[a].isConnected()) {
							break;
						}
					}
					// a reaches pieceCount only when the loop never broke, that is, when every
					// piece is connected.
					if (a == pieceCount) {
						solved = true;
					}

					selectedPiece = null;
					return;
				}
				selectedPiece.reset();
				releasePiece(selectedPiece);
			}
		} else if (selectedPiece != null) {
			selectedPiece.reset();
			releasePiece(selectedPiece);
			selectedPiece = null;
			return;
		}
		selectedPiece = null;
	}

	/**
	 * Clears the link marks at both ends; the null checks skip ends that lie on empty squares.
	 */
	private void releasePiece(Piece a) {
		tempCell = cellAt(a.getStartX(), a.getStartY());
		if (tempCell != null) {
			tempCell.clearLink();
		}
		tempCell = cellAt(a.getEndX(), a.getEndY());
		if (tempCell != null) {
			tempCell.clearLink();
		}
	}

	private boolean hasCell(int x, int y) {
		if (cells[x][y] != null) {
			return true;
		}
		return false;
	}

	private Cell cellAt(int x, int y) {
		return cells[x][y];
	}

	// tile bytes are stored with an offset of 10
	private static int tileValue(int map[][], int x, int y) {
		// Takes the column first but reads the row-major map as [y][x]; a stored byte 13 gives
		// value 3.
		return (map[y][x] - 10);
	}

	/**
	 * Layers are drawn back to front, and pieces go between the node sprites and the node top
	 * sprites so the tops overlay the paths.
	 */
	final void paint(Graphics g) {
		int a;
		int b;
		int i;

		g.setColor(0x323232); // background
		g.fillRect(0, 0, Screen.width, Screen.height);

		for (a = 0; a < cols; a++) {
			for (b = 0; b < rows; b++) {
				g.drawImage(ScreenRenderer.gridImage, originX + a * stepX,
						originY + b * stepY, 0);
			}
		}

		for (a = 0; a < cols; a++) {
			for (b = 0; b < rows; b++) {
				if (cells[a][b] != null) {
					ScreenRenderer.nodeSprite.setFrame(cells[a][b].getColor());
					ScreenRenderer.nodeSprite.setPosition(originX + a * stepX
							+ spriteOffX, originY + b * stepY + spriteOffY);
					ScreenRenderer.nodeSprite.paint(g);
				}
			}
		}

		for (i = 0; i < pieceCount; i++) {
			if (pieces[i] != null) {
				pieces[i].paint(g, originX, originY);
			}
		}

		for (a = 0; a < cols; a++) {
			for (b = 0; b < rows; b++) {
				if (cells[a][b] != null) {
					ScreenRenderer.nodeTopSprite.setFrame(cells[a][b].getColor());
					ScreenRenderer.nodeTopSprite.setPosition(originX + a
							* stepX + spriteOffX + ScreenRenderer.nodeTopX,
							originY + b * stepY + spriteOffY
									+ ScreenRenderer.nodeTopY);
					ScreenRenderer.nodeTopSprite.paint(g);
				}
			}
		}

		g.drawImage(ScreenRenderer.selImage, originX + cursorCol * stepX,
				originY + cursorRow * stepY, 0);

		// Mode 0 puts both texts on one line, mode 1 stacks moves one line under coverage, and
		// mode 2 puts moves below the board at movesY.
		if (ScreenRenderer.layoutMode == 0) {
			TextRenderer.mainFont.drawString(g, coverageX, coverageY, coverageText.toString());
			TextRenderer.mainFont.drawString(g, movesX, coverageY, movesText.toString());
		} else if (ScreenRenderer.layoutMode == 1) {
			TextRenderer.mainFont.drawString(g, coverageX, coverageY, coverageText.toString());
			TextRenderer.mainFont.drawString(g, movesX, coverageY + TextRenderer.lineHeight(0),
					movesText.toString());
		} else if (ScreenRenderer.layoutMode == 2) {
			TextRenderer.mainFont.drawString(g, coverageX, coverageY, coverageText.toString());
			TextRenderer.mainFont.drawString(g, movesX, movesY, movesText.toString());
		}

	}

	/**
	 * Rebuilds the label from GameData.coverage. Mode 0 places it at x 10, and modes 1 and 2
	 * centre it.
	 */
	final void updateCoverageText() {
		coverageText.setLength(0);
		coverageText.append(App.texts.get("COVERAGE").toUpperCase()).append(" ");
		coverageText.append(Integer.toString(GameData.coverage));
		coverageText.append("%");

		// alignment

		if (ScreenRenderer.layoutMode == 0) {
			coverageX = 10;
		} else if (ScreenRenderer.layoutMode == 1) {
			coverageX = (Screen.width - TextRenderer.stringWidth(coverageText.toString(),0)) >> 1;
		} else if (ScreenRenderer.layoutMode == 2) {
			coverageX = (Screen.width - TextRenderer.stringWidth(coverageText.toString(),0)) >> 1;
		}

	}

	private void updateMovesText() {
		movesText.setLength(0);
		movesText.append(App.texts.get("MOVES").toUpperCase()).append(" ");
		movesText.append(Integer.toString(GameData.moves));
		if (ScreenRenderer.layoutMode == 0) {
			// Right-aligns the text with a 10-pixel margin, mirroring coverage's left margin.
			movesX = ((Screen.width - TextRenderer.stringWidth(movesText.toString(),0)) - 10);
		} else if (ScreenRenderer.layoutMode == 1) {
			movesX = (Screen.width - TextRenderer.stringWidth(movesText.toString(),0)) >> 1;
		} else if (ScreenRenderer.layoutMode == 2) {
			movesX = (Screen.width - TextRenderer.stringWidth(movesText.toString(),0)) >> 1;
		}
	}

	/**
	 * Keeps the loaded layout but unlinks every piece and cell, zeroes the counters and puts the
	 * cursor back at the top-left.
	 */
	final void reset() {
		int a;
		int b;
		for (a = 0; a < pieceCount; a++) {
			pieces[a].reset();
		}
		for (a = 0; a < cols; a++) {
			for (b = 0; b < rows; b++) {
				if (tiles[b][a] != TILE_EMPTY) {
					cells[a][b].clearLink();
				}
			}
		}
		GameData.coverage = 0;
		GameData.moves = 0;
		solved = false;
		selectedPiece = null;
		cursorCol = 0;
		cursorRow = 0;
		updateMovesText();
	}

	static void clearSolved() {
		solved = false;
	}

	static boolean isSolved() {
		return solved;
	}

	/**
	 * The comparisons are strict, so points exactly on the board's outer edge count as outside.
	 */
	final boolean containsPoint(int x, int y) {
		if (x > originX && x < (boardW + originX)) {
			if (y > originY && y < (boardH + originY)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Also moves the cursor, unlike columnFromX; with originX 15 and step 35, x 90 gives 75 / 35 =
	 * column 2.
	 */
	final int columnAt(int x) {
		cursorCol = (x - originX) / stepX;
		return cursorCol;
	}

	final int rowAt(int y) {
		cursorRow = (y - originY) / stepY;
		return cursorRow;
	}

	final int columnFromX(int x) {
		return (x - originX) / stepX;
	}

	final int rowFromY(int y) {
		return (y - originY) / stepY;
	}

}
