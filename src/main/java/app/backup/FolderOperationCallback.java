package app.backup;

import android.os.Build;

import androidx.fragment.app.FragmentActivity;

import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.SyncHandler;

import java.util.ArrayList;

import tasks.FailureListener;
import tasks.SuccessListener;
import util.AppUtils;

/**
 * Callbacks for Drive folder operations: a list result, failures and folder creation.
 */
public final class FolderOperationCallback implements SuccessListener, androidx.lifecycle.q_2, FailureListener {

    public final SyncHandler fragment;

    public FolderOperationCallback(SyncHandler fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void c(Object obj) {
        SyncHandler fragment = this.fragment;
        KeyResult keyResult = (KeyResult) obj;
        final String tag = SyncHandler.TAG;
        // The list result is used only while action type 5 is set; other results are ignored.
        if (keyResult != null && fragment.actionType == 5) {
            FilterResult filterResult = (FilterResult) keyResult.value;
            if (filterResult != null) {
                ArrayList<DriveFileInfo> files = filterResult.items;
                if (files != null) {
                    if (files.isEmpty()) {
                        // The remote folder is empty, so it can be deleted
                        if (AuthErrorHelper.isAvailable() && Build.VERSION.SDK_INT >= 21) {
                            v4.AuthApi oneDriveStorageHelper = fragment.authProvider.getApi();
                            com.zenvaria.codeguard.FolderDeleter deleteFolderCallback = new com.zenvaria.codeguard.FolderDeleter(oneDriveStorageHelper);
                            FragmentActivity activity = fragment.getActivity();
                            String folderId = fragment.currentFolder.id;
                            com.zenvaria.codeguard.DeleteResultHandler resultHandler = new com.zenvaria.codeguard.DeleteResultHandler(fragment);
                            // Sends the delete request for the current folder; the outcome is
                            // reported through the result handler.
                            oneDriveStorageHelper.client().drive().item(folderId).request().send(4, new com.zenvaria.codeguard.DeleteRequestCallback(deleteFolderCallback, activity, resultHandler), null);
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
        AppUtils.showMessage(fragment.getContext(), fragment.getString(R.string.folder_could_not_be_deleted));
    }

    @Override
    public final void onSuccess(Object obj) {
        SyncHandler fragment = this.fragment;
        String remoteId = (String) obj;
        final String tag = SyncHandler.TAG;
        AppUtils.showMessage(fragment.getContext(), fragment.getString(R.string.folder_created));
        // Refreshes the list so the new folder is shown.
        fragment.refreshList();
    }
}
