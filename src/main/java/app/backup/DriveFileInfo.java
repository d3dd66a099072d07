/*
 * Holds one backup file listing entry: the name, location ids and dates are fixed at construction,
 * while selected, keep and failed are flags other code changes later.
 */
package app.backup;

/**
 * One backup file on the local device (file), Google Drive (driveFileId) or OneDrive
 * (remoteItemId).
 */
public class DriveFileInfo {
    public final String name;
    public final String file;
    public final String driveFileId;
    public final String remoteItemId;
    public final String createdDateTime;
    public final String modifiedDateTime;
    public boolean selected;
    /**
     * Starts true, while selected and failed start false as plain boolean fields do.
     */
    public boolean keep = true;
    public boolean failed;

    public DriveFileInfo(String name, String file, String driveFileId, String remoteItemId,
                         String createdDateTime, String modifiedDateTime) {
        this.name = name;
        this.file = file;
        this.driveFileId = driveFileId;
        this.remoteItemId = remoteItemId;
        this.createdDateTime = createdDateTime;
        this.modifiedDateTime = modifiedDateTime;
    }
}
