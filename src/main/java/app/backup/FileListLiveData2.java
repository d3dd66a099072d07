/*
 * LiveData that holds the last file-list result, wrapped so that either a list or an exception is
 * delivered to observers. Its nested task chooses one source by its flags, with search mode tested
 * first, then folder mode, then the local backup directory, and tags the list with a type number.
 * The task returns a Result from doInBackground and publishes it to its owner in onPostExecute, so
 * observers see one value for each finished load.
 */
package app.backup;

import com.google.api.services.drive.Drive;
import com.microsoft.graph.models.extensions.IGraphServiceClient;

import java.io.File;
import java.util.ArrayList;

import util.AppUtils;

public class FileListLiveData2 extends androidx.lifecycle.MutableLiveData<Result<FilterResult>> {

    public static class FileListLoadTask extends BackgroundTask {

        public final Drive source;
        public final boolean searchMode;
        public final String query;
        public IGraphServiceClient folder;
        public final boolean folderMode;
        public final String folderId;
        public final boolean isDelDir;
        public final FileListLiveData2 owner;

        @Override
        public Object doInBackground() {
            int type;
            ArrayList items;
            try {
                if (searchMode) {
                    // The type tells the receiver which source produced the list: 3 search, 4
                    // folder, 1 local, 2 external.
                    type = 3;
                    GoogleDriveBackupHelper helper = new GoogleDriveBackupHelper(source);
                    items = helper.listBackupFiles(query, false);
                } else if (this.folderMode) {
                    type = 4;
                    items = new OneDriveBackupManager(this.folder).getFilesInFolder(this.folderId);
                } else {
                    type = isDelDir ? 2 : 1;
                    // children stays null when the backup directory is absent, and listFiles can
                    // also return null, so both cases give an empty list.
                    File[] children = null;
                    if (AppUtils.getBackupDirectory().exists()) {
                        children = AppUtils.getBackupDirectory().listFiles();
                    }
                    items = new ArrayList<>();
                    // A cancelled task skips adding the local files but still returns a result
                    // with an empty list.
                    if (!isCancelled() && children != null) {
                        engine.BackupEngine.addFiles(children, items);
                    }
                }
                return new Result<>(new FilterResult(type, items));
            } catch (Exception e) {
                return new Result<>(e);
            }
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onPostExecute(Object result) {
            // setValue must be called on the main thread, and it replaces whatever list the owner
            // held before.
            owner.setValue((Result<FilterResult>) result);
        }

        /**
         * isDelDir marks a listing for an external restore (type 2).
         */
        public FileListLoadTask(Drive source, boolean searchMode, String query, IGraphServiceClient folder, boolean folderMode, String folderId, boolean isDelDir, FileListLiveData2 owner) {
            this.source = source;
            this.searchMode = searchMode;
            this.query = query;
            this.folder = folder;
            this.folderMode = folderMode;
            this.folderId = folderId;
            this.isDelDir = isDelDir;
            this.owner = owner;
        }

    }

    @Override
    public void onActive() {
    }

    @Override
    public void onInactive() {
    }
}
