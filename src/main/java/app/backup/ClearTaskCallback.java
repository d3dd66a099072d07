package app.backup;

import com.zenvaria.codeguard.GoogleDriveAccessHandler;

public final class ClearTaskCallback implements l2.d_2 {
    public final GoogleDriveSigner owner;
    public final BackupMarker callback;

    public ClearTaskCallback(GoogleDriveSigner owner, BackupMarker callback) {
        this.owner = owner;
        this.callback = callback;
    }

    /**
     * The stored client is dropped before the caller is notified, so the next sign-in starts
     * without it. Success is reported as true.
     */
    @Override
    public final void b(Object result) {
        GoogleDriveSigner googleDriveSigner = owner;
        BackupMarker googleDriveAccessCallback = callback;
        googleDriveSigner.client = null;
        if (googleDriveAccessCallback != null) {
            ((GoogleDriveAccessHandler) googleDriveAccessCallback).onSignOutFinished(true);
        }
    }
}
