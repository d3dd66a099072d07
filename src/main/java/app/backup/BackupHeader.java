package app.backup;

/**
 * What a restore learns about a backup file: its tag characters and format version, and the
 * database version it came from and was upgraded to.
 */
public class BackupHeader {
    public char[] versionTag;
    public int formatVersion;
    /**
     * Stays -1 until the restore has read the database versions.
     */
    public int sourceDbVersion = -1;
    public int targetDbVersion = -1;
}
