/*
 * SAX end-text listener that stores the finished element's text in the target SyncState's
 * primaryText, replacing any earlier value.
 */
package app.backup;

import android.sax.EndTextElementListener;

public class TextFieldListenerA implements EndTextElementListener {

    public final SyncState target;

    public TextFieldListenerA(SyncState target) {
        this.target = target;
    }

    @Override
    public void end(String body) {
        target.primaryText = body;
    }
}
