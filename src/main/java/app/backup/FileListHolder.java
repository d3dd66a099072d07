/*
 * View model that owns one file-list LiveData and starts background loads into it from a Drive
 * search, a Graph folder, or the local backup directory. getLoader must be called before any load
 * method, since each task is given the current loader field and later posts its result to that
 * object. When the view model is cleared, the list inside the last posted result is emptied.
 */
package app.backup;

import com.google.api.services.drive.Drive;
import com.microsoft.graph.models.extensions.IGraphServiceClient;

public class FileListHolder extends androidx.lifecycle.ViewModel {

    public FileListLiveData2 loader;

    @Override
    public void onCleared() {
        // Only the items list of the latest successful result is cleared; a missing loader, an
        // unposted value or a result with no list are all left alone.
        if (loader != null) {
            Result result = loader.getValue();
            if (result != null) {
                FilterResult items = (FilterResult) result.value;
                if (items != null && items.items != null) {
                    items.items.clear();
                }
            }
        }
    }

    public void addFromSource(Drive source, String query) {
        // Search mode wins inside the task, so the Graph arguments are passed as null and the
        // folder flag stays false.
        new FileListLiveData2.FileListLoadTask(source, true, query, null, false, null, false, loader).execute();
    }

    public void reload(boolean isDelDir) {
        // With neither search nor folder mode set, the task lists the local backup directory, and
        // isDelDir only changes the result type from 1 to 2.
        new FileListLiveData2.FileListLoadTask(null, false, null, null, false, null, isDelDir, loader).execute();
    }

    public void addFromFolder(IGraphServiceClient folder, String folderId) {
        new FileListLiveData2.FileListLoadTask(null, false, null, folder, true, folderId, false, loader).execute();
    }

    public FileListLiveData2 getLoader() {
        // Creates the LiveData lazily once, and later calls return the same instance that
        // observers and tasks share.
        if (loader == null) {
            loader = new FileListLiveData2();
        }
        return loader;
    }
}
