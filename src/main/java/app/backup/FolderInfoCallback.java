/*
 * Updates the folder screen of SyncHandler: onChanged swaps in a loaded folder list or shows an
 * alert, and onFailure shows a short message.
 */
package app.backup;

import android.view.View;

import androidx.lifecycle.Observer;

import com.google.android.gms.tasks.OnFailureListener;
import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.SyncHandler;

import util.AppUtils;

/**
 * Folder screen callbacks: the observer shows the loaded folders (or the error), the failure
 * listener reports a folder description that could not be saved.
 */
public final class FolderInfoCallback implements Observer<Result<DeviceList>>, OnFailureListener {
    public final SyncHandler fragment;

    public FolderInfoCallback(SyncHandler fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Result<DeviceList> result) {
        // A null result shows nothing, but the progress is still reset below.
        if (result != null && result.success) {
            // The list is refilled in place and the adapter is then told to redraw.
            fragment.folders.clear();
            fragment.folders.addAll(result.value.items);
            fragment.folderAdapter.notifyDataSetChanged();
            fragment.noFolderText.setVisibility(fragment.folders.isEmpty() ? View.VISIBLE : View.GONE);
        } else if (result != null) {
            fragment.showAlert(fragment.getString(R.string.general_error_title), result.getErrorMessage());
        }
        // This runs after success, error and null alike, so the progress never stays shown.
        fragment.resetProgress();
    }

    @Override
    public void onFailure(Exception e) {
        // The message and the exception text are joined by a colon.
        String msg = fragment.getString(R.string.folder_info_changed_error);
        AppUtils.showMessage(fragment.getContext(), msg + ": " + e.getMessage());
    }
}
