/** Layout tables of the known screen widths, chosen by ScreenRenderer.setScreenMetrics. */
final class LayoutTables {
    static int[] layoutA;
    static int[] layoutB;
    static int[] tableSmallA;
    static int[] tableSmallB;
    static int[] tableMidA;
    static int[] tableMidB;
    static int[] tableWideA;
    static int[] tableWideB;
    static int[] tableXlA;
    static int[] tableXlB;
}
