/*
 * Serves the sync screen in three roles: it observes a OneDrive folder listing, and it is both the
 * success and the failure listener for folder tasks. A listing that arrives while the screen is at
 * sign-in step 5 and holds no files leads to a Graph delete request for the screen's pending
 * folder; a listing with files shows a not-empty message instead. A task failure shows a
 * could-not-be-deleted message, and a task success shows a folder-created message and reloads the
 * folder list.
 */
package app.backup;

import android.os.Build;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.zenvaria.codeguard.AccountHolder;
import com.zenvaria.codeguard.FolderDeleteCallback;
import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.SyncHandler;
import com.zenvaria.codeguard.UiThreadCallback;

import java.util.ArrayList;

import util.AppUtils;

public final class FolderOperationCallback implements OnSuccessListener<Object>, Observer<Object>, OnFailureListener {

    public final SyncHandler fragment;

    public FolderOperationCallback(SyncHandler fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onChanged(Object obj) {
        SyncHandler fragment = this.fragment;
        Result keyResult = (Result) obj;
        final String tag = SyncHandler.TAG;
        // Listings that arrive at any other sign-in step are ignored, as are results that carry no
        // FilterResult or no file list.
        if (keyResult != null && fragment.signInStep == 5) {
            FilterResult filterResult = (FilterResult) keyResult.value;
            if (filterResult != null) {
                ArrayList<DriveFileInfo> files = filterResult.items;
                if (files != null) {
                    if (files.isEmpty()) {
                        // The remote folder is empty, so it can be deleted
                        if (OneDriveAuthManager.isSupported() && Build.VERSION.SDK_INT >= 21) {
                            // The Graph client comes from the screen's OneDrive service, and the
                            // delete targets the item id of the folder the screen is currently
                            // working on.
                            IGraphServiceClient graphClient = fragment.oneDriveService.acquireToken();
                            AccountHolder clientHolder = new AccountHolder(graphClient);
                            FragmentActivity activity = fragment.getActivity();
                            String folderId = fragment.pendingFolder.itemId;
                            FolderDeleteCallback resultHandler = new FolderDeleteCallback(fragment);
                            // UiThreadCallback is given the activity and FolderDeleteCallback, so
                            // the delete outcome is handed back to the same screen.
                            graphClient.me().drive().items(folderId).buildRequest().delete(new UiThreadCallback(clientHolder, activity, resultHandler));
                        }
                    } else {
                        AppUtils.showMessage(fragment.getContext(), fragment.getString(R.string.folder_is_not_empty));
                    }
                }
            }
        }
    }

    @Override
    public final void onFailure(Exception e) {
        SyncHandler fragment = this.fragment;
        final String tag = SyncHandler.TAG;
        // The message is the same for every failure; the exception itself is not shown.
        AppUtils.showMessage(fragment.getContext(), fragment.getString(R.string.folder_could_not_be_deleted));
    }

    @Override
    public final void onSuccess(Object obj) {
        SyncHandler fragment = this.fragment;
        // The success value is cast to a String, so this listener is meant for tasks that yield a
        // string, such as the id of a created folder.
        String remoteId = (String) obj;
        final String tag = SyncHandler.TAG;
        AppUtils.showMessage(fragment.getContext(), fragment.getString(R.string.folder_created));
        // The folder list is reloaded so that the new folder appears on the screen.
        fragment.refreshFolders();
    }
}
