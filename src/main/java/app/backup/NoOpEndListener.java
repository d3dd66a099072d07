package app.backup;

import android.sax.EndElementListener;

/**
 * Registered for elements whose end needs no action.
 */
public class NoOpEndListener implements EndElementListener {

    public NoOpEndListener(ImportState document) {
    }

    @Override
    public void end() {
    }
    
}
