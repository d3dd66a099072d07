package app.backup;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.zenvaria.codeguard.R;
import com.zenvaria.codeguard.SyncHandler;

import util.AppUtils;

/**
 * Folder screen callbacks: success of a folder description change (the list is reloaded), and
 * failure of a folder creation.
 */
public final class FolderCreateCallback implements OnSuccessListener<Object>, OnFailureListener {
    public final SyncHandler fragment;

    public FolderCreateCallback(SyncHandler fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Object result) {
        AppUtils.showMessage(fragment.getContext(), fragment.getString(R.string.folder_info_changed_ok));
        // The list is reloaded so it shows the changed description.
        fragment.refreshFolders();
    }

    @Override
    public void onFailure(Exception e) {
        String msg = fragment.getString(R.string.folder_could_not_be_created);
        // The exception message is appended after a blank line.
        AppUtils.showMessage(fragment.getContext(), msg + "\n\n" + e.getMessage());
    }
}
