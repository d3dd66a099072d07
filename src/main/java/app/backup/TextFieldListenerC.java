/*
 * SAX end-text listener that stores the finished element's text in the target SyncState's
 * thirdValue, replacing any earlier value.
 */
package app.backup;

import android.sax.EndTextElementListener;

public class TextFieldListenerC implements EndTextElementListener {

    public final SyncState target;

    public TextFieldListenerC(SyncState target) {
        this.target = target;
    }

    @Override
    public void end(String body) {
        target.thirdValue = body;
    }
}
