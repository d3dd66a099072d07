package app.backup;

// Holds a single ScanState value.
public class ValueHolder {
    /**
     * Null until a value is set.
     */
    public ScanState value = null;
}
