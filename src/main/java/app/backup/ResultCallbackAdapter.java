package app.backup;

import com.zenvaria.codeguard.BackupFragment;
import com.zenvaria.codeguard.GoogleDriveAccessHandler;

/**
 * a(...) reports a failed Google Drive sign-out, c(...) forwards a result to a {@link BackupFragment}.
 */
public final class ResultCallbackAdapter implements l2.c_2, com.google.android.material.tabs.c_2.b_2, androidx.lifecycle.q_2 {
    public final Object target;

    public ResultCallbackAdapter(Object target) {
        this.target = target;
    }

    /**
     * A failed sign-out is reported as false. Nothing is reported when there is no target.
     */
    @Override
    public void a(Exception exc) {
        BackupMarker clearTaskResultCallback = (BackupMarker) this.target;
        if (clearTaskResultCallback != null) {
            ((GoogleDriveAccessHandler) clearTaskResultCallback).onSignOutFinished(false);
        }
    }

    @Override
    public void c(Object result) {
        BackupFragment fragment = (BackupFragment) this.target;
        Result result2 = (Result) result;
        // The stored argument is passed on only while the pending action is 5. It is cleared in
        // every case so it cannot reach a later result.
        if (fragment.pendingAction == 5) {
            fragment.handleResult(fragment.pendingArgument, result2);
        } else {
            fragment.handleResult(null, result2);
        }
        fragment.pendingArgument = null;
    }
}
