/*
 * Stores the text of a finished XML element in the fifth range field of the shared import state.
 */
package app.backup;

import android.sax.EndTextElementListener;

public class NoteTextListener implements EndTextElementListener {


    public final SyncState target;

    public NoteTextListener(SyncState importState) {
        target = importState;
    }

    @Override
    public void end(final String body) {
        // A later element of the same kind overwrites the earlier text.
        target.fifthRangeValue = body;
    }
}
