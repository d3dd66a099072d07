/*
 * End-element listener that does nothing; its SyncState argument is not kept.
 */
package app.backup;

import android.sax.EndElementListener;

public class NoOpEndListener implements EndElementListener {

    public NoOpEndListener(SyncState document) {
    }

    @Override
    public void end() {
    }
    
}
