package app.backup;

import android.sax.StartElementListener;

import org.xml.sax.Attributes;

public class XmlStartHandler implements StartElementListener {
	@Override
	public void start (final Attributes attrs) {
		// Start handler reads only the optional count attribute; nothing is stored on the owner.
		if ( attrs.getLength() > 0 ) {
			try {
				final String itemCount = attrs.getValue("count");
				if ( itemCount != null ) {
					// the count is only validated, not kept
					Integer.parseInt(itemCount);
				}
			}
			catch ( final NumberFormatException e ) {
				// a malformed count is ignored
			}
		}
	}

	public final SyncState owner;
	public XmlStartHandler(final SyncState owner) {
		this.owner = owner;
	}
}
