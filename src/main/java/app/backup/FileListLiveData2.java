package app.backup;

import java.io.File;
import java.util.ArrayList;

import util.AppUtils;

public class FileListLiveData2 extends androidx.lifecycle.p_2<KeyResult<FilterResult>> {

    /**
     * Loads one file listing off the main thread; the flags pick the source, search first, then
     * folder, then the local folder.
     */
    public static class FileListLoadTask extends BackgroundTask {

        public final serialization.BackupSerializer source;
        public final boolean searchMode;
        public final String query;
        public v4.AuthApi folder;
        public final boolean folderMode;
        public final String folderId;
        public final FileListLiveData2 owner;

        @Override
        public Object doInBackground() {
            int type;
            ArrayList items;
            try {
                if (searchMode) {
                    // The type tells the receiver which source produced the list: 3 search, 4
                    // folder, 1 local.
                    type = 3;
                    GoogleDriveBackupHelper helper = new GoogleDriveBackupHelper(source);
                    items = helper.listBackupFiles(query, false);
                } else if (this.folderMode) {
                    type = 4;
                    items = new OneDriveBackupManager(this.folder).getFilesInFolder(this.folderId);
                } else {
                    type = 1;
                    File[] children = null;
                    // With no local folder the list stays empty rather than failing.
                    if (AppUtils.hasLocalFolder()) {
                        children = new File(AppUtils.getLocalFolderPath()).listFiles();
                    }
                    items = new ArrayList<>();
                    // A cancelled task or an unreadable folder (listFiles gives null) yields an
                    // empty list.
                    if (!isCancelled() && children != null) {
                        engine.BackupEngine.addFiles(children, items);
                    }
                }
                return new KeyResult<>(new FilterResult(type, items));
            } catch (Exception e) {
                return new KeyResult<>(e);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onPostExecute(Object result) {
            owner.j((KeyResult<FilterResult>) result);
        }

        /**
         * The isDelDir argument is accepted but not stored.
         */
        public FileListLoadTask(serialization.BackupSerializer source, boolean searchMode, String query, v4.AuthApi folder, boolean folderMode, String folderId, boolean isDelDir, FileListLiveData2 owner) {
            this.source = source;
            this.searchMode = searchMode;
            this.query = query;
            this.folder = folder;
            this.folderMode = folderMode;
            this.folderId = folderId;
            this.owner = owner;
        }

    }

    @Override
    public void g() {
    }

    @Override
    public void h() {
    }
}
