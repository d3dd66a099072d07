package app.backup;

import android.sax.EndTextElementListener;

/**
 * Keeps the text of a finished XML element as the account server of the import state.
 */
public class AccountServerListener implements EndTextElementListener {

    public final SyncState target;

    public AccountServerListener(SyncState target) {
        this.target = target;
    }

    @Override
    public void end(final String body) {
        // The server text is kept in fourthRangeValue, so readers of the state must look there for
        // it.
        target.fourthRangeValue = body;
    }
}
