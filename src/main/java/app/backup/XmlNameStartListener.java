/*
 * At each element start, resets the SyncState's name, text and value fields to empty strings, then
 * takes the name attribute when present, so values never carry over from the previous element.
 */
package app.backup;

import android.sax.StartElementListener;

import org.xml.sax.Attributes;

public class XmlNameStartListener implements StartElementListener {
	public final SyncState owner;

	public XmlNameStartListener(SyncState state) {
		owner = state;
	}

	@Override
	public void start(Attributes attr) {
		owner.name = "";
		owner.text = "";
		owner.secondRangeValue = "";
		owner.thirdRangeValue = "";
		owner.fourthRangeValue = "";
		owner.createdTime = "";
		owner.modifiedTime = "";
		owner.fifthRangeValue = "";
		if (attr.getLength() > 0) { // the element may carry a name attribute
			String tmp = attr.getValue("name");
			if (tmp != null) {
				owner.name = tmp;
			}
		}
	}
}
