/** Random numbers for the falling-blocks board. */
final class Random {
    private static final java.util.Random source = new java.util.Random();

    /** A number from 0 to n - 1. */
    static int nextInt(int n) {
        // n must be positive, or java.util.Random throws IllegalArgumentException.
        return source.nextInt(n);
    }

    /** An offset from -n/2 to just under n/2. */
    static int nextJitter(int n) {
        // n = 10 gives -5 to 4, and n = 7 gives -3 to 3.
        return source.nextInt(n) - (n >> 1);
    }
}
