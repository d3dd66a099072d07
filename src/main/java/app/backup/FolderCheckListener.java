/*
 * Acts on the result of a folder-contents check for a Drive folder shown by the sync screen. When
 * the check reports that the folder is empty, it deletes the folder through the screen's Drive
 * service and routes the outcome to a success callback or to a failure callback that shows an
 * error message. Any other result shows a message saying the folder is not empty.
 */
package app.backup;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.zenvaria.codeguard.FolderDeleteCallback;
import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.SyncHandler;

import java.util.concurrent.Executors;

import util.AppUtils;

public final class FolderCheckListener implements OnSuccessListener<Object> {

    public final SyncHandler fragment;
    public final DriveFolderInfo name;

    public FolderCheckListener(SyncHandler fragment, DriveFolderInfo name) {
        this.fragment = fragment;
        this.name = name;
    }

    @Override
    public final void onSuccess(Object obj) {
        SyncHandler fragment = this.fragment;
        DriveFolderInfo driveFolderInfo = this.name;
        // The success value is expected to be an Integer count, with 0 meaning the folder has no
        // items.
        final Integer code = (Integer) obj;
        final String tag = SyncHandler.TAG;
        // Only an empty folder (code 0) is removed
        if (code == 0) {
            DataContext dataContext = fragment.folderLoader;
            String folderId = driveFolderInfo.folderId;
            // The removal runs on its own single thread; the listeners below get its outcome
            // through the task.
            Task task = Tasks.call(Executors.newSingleThreadExecutor(), () -> dataContext.database.files().delete(folderId).execute());
            // Success goes to FolderDeleteCallback, while failure reuses FolderOperationCallback,
            // whose onFailure shows the could-not-be-deleted message.
            task.addOnSuccessListener(new FolderDeleteCallback(fragment));
            task.addOnFailureListener(new FolderOperationCallback(fragment));
            return;
        }
        AppUtils.showMessage(fragment.getContext(), fragment.getString(R.string.folder_is_not_empty));
    }
}
