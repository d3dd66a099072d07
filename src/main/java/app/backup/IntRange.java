package app.backup;

/**
 * Outcome of deleting backup files: the source, and how many were deleted (minValue) and how
 * many failed (maxValue).
 */
public class IntRange {
    public final boolean googleDrive;
    public final boolean oneDrive;
    /**
     * Despite the names, minValue counts deleted files and maxValue counts failed ones.
     */
    public final int minValue;
    public final int maxValue;

    public IntRange(boolean googleDrive, boolean oneDrive, int minValue, int maxValue) {
        this.googleDrive = googleDrive;
        this.oneDrive = oneDrive;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
}
