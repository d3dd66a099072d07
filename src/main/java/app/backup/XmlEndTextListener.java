/*
 * Stores the text of each ended XML element on the shared SyncState, replacing the previous text.
 */
package app.backup;

import android.sax.EndTextElementListener;

public class XmlEndTextListener implements EndTextElementListener {

	public final SyncState owner;

	public XmlEndTextListener(SyncState state) {
		owner = state;
	}

	@Override
	public void end(String body) {
		owner.text = body;
	}
}
