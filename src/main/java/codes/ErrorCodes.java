package codes;

/**
 * Ordinal of an enum value kept as an int that stores the ordinal plus one.
 */
public final class ErrorCodes {
    public static int ordinal(int value) {
        // A stored 3 gives ordinal 2. A stored 0 gives -1.
        return value - 1;
    }
}
