/*
 * Start-element listener that keeps no reference to its SyncState; start ignores the attributes
 * and does nothing.
 */
package app.backup;

import android.sax.StartElementListener;

import org.xml.sax.Attributes;

public class XmlStartListener2 implements StartElementListener {

	public XmlStartListener2(SyncState state) {

	}

	@Override
	public void start(Attributes att) {

	}
}
