/*
 * Stores an element's end text, unparsed, as the target's modifiedTime, overwriting any earlier
 * value.
 */
package app.backup;

import android.sax.EndTextElementListener;

public class TextEndListener implements EndTextElementListener {
    public final SyncState target;

    public TextEndListener(final SyncState target_in) {
        target = target_in;
    }

    @Override
    public void end(String endTextString) {
        target.modifiedTime = endTextString;
    }
}
