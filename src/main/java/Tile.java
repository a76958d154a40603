/** A piece of the pile in GameScreen's bonus states. */
final class Tile {
    private int offset;

    /**
     * Stores the value as given; no range is checked.
     */
    final void setOffset(int offset) {
        this.offset = offset;
    }
}
