/*
 * SAX end-text listener that stores the finished element's text in the target SyncState's
 * fourthValue, replacing any earlier value.
 */
package app.backup;

import android.sax.EndTextElementListener;

public class TextFieldListenerD implements EndTextElementListener {

    public final SyncState target;

    public TextFieldListenerD(SyncState target) {
        this.target = target;
    }

    @Override
    public void end(String body) {
        target.fourthValue = body;
    }
}
