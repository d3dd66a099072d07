/*
 * Mutable pair of two long values, with no further behaviour.
 */
package app.backup;

public class LongPair {
    public long first;
    public long second;

    public LongPair(long first, long second) {
        this.first = first;
        this.second = second;
    }
}
