package app.backup;

import java.util.ArrayList;

/**
 * A listing of backup files and the source it came from: 1 local device, 2 external, 3 Google
 * Drive, 4 OneDrive.
 */
public class FilterResult {
    public final int type;
    /**
     * The files found. The observer copies them into its own list.
     */
    public final ArrayList<DriveFileInfo> items;

    public FilterResult(int type, ArrayList<DriveFileInfo> items) {
        this.type = type;
        this.items = items;
    }
}
