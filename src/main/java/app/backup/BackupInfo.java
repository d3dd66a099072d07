package app.backup;

/**
 * The newest local backup and the latest entry change, for the startup reminder. Dates are -1
 * when unknown.
 */
public class BackupInfo {
    public long lastBackupDate = -1L;
    public String backupDateText = "";
    public long ageMillis = -1L;
    public long daysSinceBackup = -1L;
    /**
     * Starts at 0 rather than -1, so nothing counted reads as zero items.
     */
    public long itemCount = 0L;
    public long lastChangeDate = -1L;
}
