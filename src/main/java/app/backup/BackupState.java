package app.backup;

/**
 * Record of type 1 with two extra value holders.
 */
public class BackupState extends Page {

    public BackupState() {
        recordType = 1L;
        primary = new ValueHolder();
        secondary = new ValueHolder();
    }

    /**
     * Copies values only; the holders themselves stay distinct objects.
     */
    public void copyFrom(BackupState s) {
        title.value = s.title.value;
        createdTime.value = s.createdTime.value;
        modifiedTime.value = s.modifiedTime.value;
        primary.value = s.primary.value;
        secondary.value = s.secondary.value;
    }

    public ValueHolder primary;
    public ValueHolder secondary;
}
