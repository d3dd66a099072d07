package a5;

/**
 * Integer arithmetic helper of the SHA-1 rounds (app.backup.Sha1Digest).
 */
public final class IntMath {
    /** The sum of four ints, wrapping on overflow as int addition does. */
    public static int sum(int a, int b, int c, int d) {
        // Java int addition wraps, so sum(Integer.MAX_VALUE, 1, 0, 0) gives Integer.MIN_VALUE.
        return a + b + c + d;
    }
}
