/*
 * Success listener for a Google sign-out task. It sets the signer's Drive client to null, then
 * reports true to the fragment behind the marker.
 */
package app.backup;

import com.google.android.gms.tasks.OnSuccessListener;
import com.zenvaria.codeguard.ManageGoogleDriveFragment;

public final class ClearTaskCallback implements OnSuccessListener<Void> {
    public final GoogleDriveSigner owner;
    public final BackupMarker callback;

    public ClearTaskCallback(GoogleDriveSigner owner, BackupMarker callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Void result) {
        GoogleDriveSigner googleDriveSigner = owner;
        BackupMarker googleDriveAccessCallback = callback;
        googleDriveSigner.client = null;
        // A null marker is allowed. The client is cleared anyway; only the report is skipped.
        if (googleDriveAccessCallback != null) {
            ((ManageGoogleDriveFragment) googleDriveAccessCallback).onSignOutResult(true);
        }
    }
}
