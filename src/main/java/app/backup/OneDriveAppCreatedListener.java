/*
 * Receives the outcome of creating the single-account MSAL client and records it on the owning
 * OneDriveAuthManager. Success stores the client and sets initialized; an error stores null and
 * false and shows a failure message on the owner's activity.
 */
package app.backup;

import com.zenvaria.codeguard.R;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;

import util.AppUtils;

public class OneDriveAppCreatedListener implements IPublicClientApplication.ISingleAccountApplicationCreatedListener {

    public final OneDriveAuthManager owner;

    public OneDriveAppCreatedListener(OneDriveAuthManager u) {
        owner = u;
    }

    @Override
    public void onCreated(ISingleAccountPublicClientApplication sac) {
        owner.accountClient = sac;
        owner.initialized = true;
    }

    @Override
    public void onError(MsalException ex) {
        owner.accountClient = null;
        owner.initialized = false;

        // Could not initialize so display error
        AppUtils.showMessage(owner.activity, R.string.failed_init_one_drive);
    }
}
