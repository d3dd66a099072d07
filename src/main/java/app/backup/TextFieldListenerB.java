/*
 * SAX end-text listener that stores the finished element's text in the target SyncState's
 * secondaryText, replacing any earlier value.
 */
package app.backup;

import android.sax.EndTextElementListener;

public class TextFieldListenerB implements EndTextElementListener {

    public final SyncState target;

    public TextFieldListenerB(SyncState target) {
        this.target = target;
    }

    @Override
    public void end(String body) {
        target.secondaryText = body;
    }
}
