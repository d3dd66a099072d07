package app.backup;

import android.sax.EndTextElementListener;

/**
 * Keeps the text of a finished XML element as the account creation date of the import state.
 */
public class AccountCreatedDateListener implements EndTextElementListener {

    public final SyncState target;

    public AccountCreatedDateListener(SyncState target) {
        this.target = target;
    }

    @Override
    public void end(final String body) {
        // Overwrites any earlier value, so the last finished element of this kind wins.
        target.createdTime = body;
    }
}
