package app.backup;

import android.sax.EndTextElementListener;

/**
 * Keeps the text of a finished XML element as the account password of the import state.
 */
public class ValueTextListener implements EndTextElementListener {


    public final SyncState target;

    public ValueTextListener(SyncState target) {
        this.target = target;
    }

    @Override
    public void end(final String body) {
        // Overwrites any earlier value, so only the last matching element is kept.
        target.secondRangeValue = body;
    }
}
