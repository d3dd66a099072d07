package app.backup;

import android.sax.EndTextElementListener;

/**
 * Stores the element's text body on the import state.
 */
public class XmlEndTextListener implements EndTextElementListener {

	public final ImportState owner;

	public XmlEndTextListener(ImportState state) {
		owner = state;
	}

	@Override
	public void end(String body) {
		owner.text = body;
	}
}
