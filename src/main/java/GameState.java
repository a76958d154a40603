/** State of the falling-blocks game: coins, best score, the characters' and themes' prices. */
final class GameState {

    // captions of the flag row, in its order
    static String[] languageNames = { "ENGLISH", "DEUTSCH", "ESPAÑOL", "FRANÇAIS", "ITALIANO", "PORTUGUÊS" };

    // each character's price, or, once owned, its own index
    static int[] cellLevels = { 0, 15, 20, 25, 30, 40, 50, 60, 80, 100 };

    // each theme's price, or 0 once owned
    static int[] columnLevels = { 0, 30, 60 };

    /**
     * ProgressStore writes only the puzzle's bestScores, so these values are kept only in memory.
     */
    static int coins;
    static int bestScore;

    // the chosen character and theme
    static int activeCell;
    static int activeColumn;
}
