/** State of the puzzle game: progress over its 125 levels and the counters of the running level. */
final class GameData {

    // fewest moves for each level, 0 while it is not done
    static int[] bestScores = new int[125];

    // done levels of each board size
    static int[] starsPerWorld = new int[5];

    // per cent of the cells under linked paths and their nodes
    static int coverage;

    // pairs linked in the running level
    static int moves;

    static int[] levelStars = new int[75];

    /**
     * ProgressStore saves only bestScores, so these counters and the arrays below live only in
     * memory.
     */
    static int coins;
    static int upgrades;
    static int[] costs = new int[4];
    static int[] owned = new int[4];

    static int[] dataSet;
    static int[] dataSetA;
    static int[] dataSetB;
    static int[] dataSetD;
    static int[] dataSetE;
    static int[] dataSetF;
}
