package app.backup;

import android.sax.EndTextElementListener;

/**
 * Keeps the text of a finished XML element as the account domain of the import state.
 */
public class TitleTextListener implements EndTextElementListener {


    public final SyncState target;

    public TitleTextListener(SyncState target) {
        this.target = target;
    }

    @Override
    public void end(final String body) {
        target.thirdRangeValue = body;
    }
}
