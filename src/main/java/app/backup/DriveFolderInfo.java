/*
 * Holds one backup folder entry from either cloud drive; every field but selected is fixed at
 * construction.
 */
package app.backup;

import java.util.Date;

/**
 * One backup folder on Google Drive (folderId) or OneDrive (itemId); selected marks the chosen one.
 */
public class DriveFolderInfo {
    public final String name;
    public final String ownerName;
    public final String folderId;
    public final String itemId;
    public final String mimeType;
    public final boolean isFolder;
    public final boolean ownedByMe;
    public final Date createdDate;
    public final Date modifiedDate;
    public final String description;
    /**
     * ToggleChangeListener sets this and, when it is ticked, clears it on every other folder of
     * the same list, so a tap leaves at most one folder selected.
     */
    public boolean selected;

    public DriveFolderInfo(String name, String ownerName, String folderId, String itemId, String mimeType,
                           boolean isFolder, boolean ownedByMe, Date createdDate, Date modifiedDate, String description) {
        this.name = name;
        this.ownerName = ownerName;
        this.folderId = folderId;
        this.itemId = itemId;
        this.mimeType = mimeType;
        this.isFolder = isFolder;
        this.ownedByMe = ownedByMe;
        this.createdDate = createdDate;
        this.modifiedDate = modifiedDate;
        this.description = description;
    }
}
