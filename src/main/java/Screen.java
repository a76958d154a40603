/** Screen metrics shared by the screens of both games. */
final class Screen {
    static int width;
    static int height;

    // top of the falling-blocks board and the size of one of its cells
    static int boardTop;
    /**
     * Set by GameAssets.loadGameImages from one block frame; these are 0 until then.
     */
    static int cellWidth;
    static int cellHeight;
}
