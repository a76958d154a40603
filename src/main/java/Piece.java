import javax.microedition.lcdui.Graphics;

/**
 * A path between the two nodes of one colour. The cells it passes are marked in the board's
 * shared path matrix, indexed [row][column]: -(index + 1) while it is drawn, index + 1 once it
 * links its pair. Coverage counts the cells of linked paths.
 */
final class Piece {
    private static final int[] COLORS = { 0xE02020, 0x2060E0, 0x20C040, 0xF0E020, 0xF08020,
            0x20D0E0, 0xC040E0, 0xF070B0, 0x903010, 0x80F080, 0xFFFFFF, 0x808080, 0x206040,
            0x8080FF, 0xB0B000, 0x600060 };

    private final int cols;
    private final int rows;
    private final int stepX;
    private final int stepY;
    private final int index;
    private final int[] pathX;
    private final int[] pathY;
    private int length;
    /**
     * All pieces of a board share this matrix; it must be set before start.
     */
    private int[][] pathMatrix;
    private int color;
    private int tileValue;
    private boolean connected;
    private int startX;
    private int startY;
    private int endX;
    private int endY;

    Piece(int cols, int rows, int stepX, int stepY, int index) {
        this.cols = cols;
        this.rows = rows;
        this.stepX = stepX;
        this.stepY = stepY;
        this.index = index;
        // acceptsMove adds only free cells, so the start plus any path fits in cols * rows
        // entries.
        pathX = new int[cols * rows];
        pathY = new int[cols * rows];
    }

    final void setPathMatrix(int[][] pathMatrix) {
        this.pathMatrix = pathMatrix;
    }

    /** Starts a new path on the node at x, y; both ends sit there until the path is finished. */
    final void start(int x, int y) {
        // endX and endY change only in finish.
        startX = endX = x;
        startY = endY = y;
        length = 0;
        add(x, y);
    }

    /**
     * A step back onto the path shortens it. Otherwise the step extends it into a free cell of
     * the board, unless the path already ends on a node other than its start.
     */
    final boolean acceptsMove(int x0, int y0, int x, int y, boolean onNode) {
        // A step onto the cell before the last undoes the last step. x0, y0 must be the path's
        // last cell, since that is the cell freed. length > 1 keeps the start node.
        if (length > 1 && x == pathX[length - 2] && y == pathY[length - 2]) {
            pathMatrix[y0][x0] = 0;
            length--;
            return true;
        }
        // Bounds are tested before the matrix is read. A cell of any path, this one included, is
        // refused.
        if (x < 0 || y < 0 || x >= cols || y >= rows || (onNode && length > 1) || pathMatrix[y][x] != 0) {
            return false;
        }
        add(x, y);
        return true;
    }

    private void add(int x, int y) {
        pathX[length] = x;
        pathY[length++] = y;
        // Negative marks a path still being drawn, so updateCoverage, which counts only positive
        // cells, skips it.
        pathMatrix[y][x] = -(index + 1);
    }

    /** Links the pair at the node x, y, where the path ends. */
    final void finish(int x, int y) {
        endX = x;
        endY = y;
        connected = true;
        // Makes every cell positive, so they now count towards coverage.
        for (int i = 0; i < length; i++) {
            pathMatrix[pathY[i]][pathX[i]] = index + 1;
        }
        updateCoverage();
    }

    /** Lifts the path off the board; its ends are kept for the caller to unlink. */
    final void reset() {
        // Clears the cells whether drawn or linked. Coverage is recounted only for a linked path,
        // since drawn cells never counted.
        for (int i = 0; i < length; i++) {
            pathMatrix[pathY[i]][pathX[i]] = 0;
        }
        length = 0;
        if (connected) {
            connected = false;
            updateCoverage();
        }
    }

    private void updateCoverage() {
        int covered = 0;
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                covered += pathMatrix[y][x] > 0 ? 1 : 0;
            }
        }
        // The whole board is recounted, so every linked piece is included. Integer division rounds
        // down: 13 linked cells of a 5 x 5 board give 52.
        GameData.coverage = covered * 100 / (cols * rows);
    }

    final void paint(Graphics g, int originX, int originY) {
        g.setColor(COLORS[color]);
        int thickX = stepX / 3;
        int thickY = stepY / 3;
        for (int i = 0; i < length; i++) {
            // Centres the bar in its cell: a 20-pixel step gives a 6-pixel bar starting (20 - 6 +
            // 1) >> 1 = 7 pixels in.
            int x = originX + pathX[i] * stepX + (stepX - thickX + 1 >> 1);
            int y = originY + pathY[i] * stepY + (stepY - thickY + 1 >> 1);
            // The last cell joins itself, so only a thickX by thickY square is drawn for it.
            int next = i + 1 < length ? i + 1 : i;
            // each cell is joined to the next one by a bar as thick as a third of the cell
            int dx = (pathX[next] - pathX[i]) * stepX;
            int dy = (pathY[next] - pathY[i]) * stepY;
            // A bar toward a smaller coordinate starts at the neighbour, keeping the fillRect size
            // positive.
            g.fillRect(dx < 0 ? x + dx : x, dy < 0 ? y + dy : y, thickX + Math.abs(dx), thickY + Math.abs(dy));
        }
    }

    final boolean isConnected() {
        return connected;
    }

    /**
     * This is an index into COLORS, 0 to 15; paint throws for any other value.
     */
    final void setColor(int color) {
        this.color = color;
    }

    final void setTileValue(int tileValue) {
        this.tileValue = tileValue;
    }

    final int getTileValue() {
        return tileValue;
    }

    final int getIndex() {
        return index;
    }

    final int getStartX() {
        return startX;
    }

    final int getStartY() {
        return startY;
    }

    final int getEndX() {
        return endX;
    }

    final int getEndY() {
        return endY;
    }
}
