/** A node of the puzzle board: its colour and, once its pair is linked, the piece that links it. */
final class Cell {
    private final int color;
    /**
     * This is only meaningful while linked; clearLink leaves the old index in place.
     */
    private int pieceIndex;
    private boolean linked;

    Cell(int color) {
        this.color = color;
    }

    final int getColor() {
        return color;
    }

    final boolean isLinked() {
        return linked;
    }

    final void markLinked() {
        linked = true;
    }

    final void clearLink() {
        linked = false;
    }

    final int getPieceIndex() {
        return pieceIndex;
    }

    final void setPieceIndex(int pieceIndex) {
        this.pieceIndex = pieceIndex;
    }
}
