package app.backup;

import android.widget.CompoundButton;

import com.zenvaria.codeguard.BackupFilesAdapter;
import com.zenvaria.codeguard.BackupFolderAdapter;
import com.zenvaria.codeguard.SettingsFragment;
import com.zenvaria.codeguard.SyncHandler;

/**
 * Row checkbox of a list: kind 0 marks a backup file, kind 1 a backup folder. A checked folder
 * becomes the only checked one and the folder backups go to; the Set button follows the number
 * of checked folders.
 */
public final class ToggleChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final Object holder;
    public final int kind;

    public ToggleChangeListener(Object holder, int kind) {
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 0:
                ((BackupFilesAdapter.FileViewHolder) holder).item.selected = isChecked;
                break;
            default:
                BackupFolderAdapter.FolderViewHolder folderHolder = (BackupFolderAdapter.FolderViewHolder) holder;
                DriveFolderInfo folder = folderHolder.currentFolder;
                if (folder.selected == isChecked) {
                    break; // a row being bound, not a tap
                }
                folder.selected = isChecked;
                SyncHandler syncHandler = (SyncHandler) folderHolder.listener;
                // Without a SyncHandler, only the folder's own flag changes.
                if (syncHandler != null) {
                    // At most one folder is ticked: the one saved for backups. Unticking it saves
                    // none, so the rule for no chosen folder applies.
                    if (isChecked) {
                        for (DriveFolderInfo other : folderHolder.folders) {
                            other.selected = other == folder;
                        }
                        // The whole list redraws because the boxes of other rows may have changed.
                        folderHolder.adapter.notifyDataSetChanged();
                    }
                    // Google Drive saves folderId and OneDrive saves itemId. Passing null clears
                    // the saved folder.
                    if (syncHandler.driveType == SyncHandler.DriveType.GoogleDrive) {
                        SettingsFragment.setGoogleDriveFolderId(isChecked ? folder.folderId : null);
                    } else {
                        SettingsFragment.setOneDriveFolderItemId(isChecked ? folder.itemId : null);
                    }
                    // Set is enabled only when exactly one folder is ticked, so none ticked
                    // disables it.
                    syncHandler.setFolderButton.setEnabled(syncHandler.countSelectedFolders() == 1);
                }
        }
    }
}
