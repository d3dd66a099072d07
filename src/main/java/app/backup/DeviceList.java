/*
 * Growable list of Drive folder entries, empty when created.
 */
package app.backup;

import java.util.ArrayList;

public class DeviceList {
    public ArrayList<DriveFolderInfo> items;

    public DeviceList() {
        items = new ArrayList<>();
    }
}
