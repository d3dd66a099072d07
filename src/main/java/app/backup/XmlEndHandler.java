/*
 * When an element ends, builds a SyncItem from the text fields gathered on the shared SyncState,
 * wraps it in a ValueHolder and appends it to owner.entries.
 */
package app.backup;

import android.sax.EndElementListener;

public class XmlEndHandler implements EndElementListener {
	@Override
	public void end () {
		final ValueHolder entry = new ValueHolder();
		final SyncItem item = new SyncItem();
		item.header.value = owner.name;
		item.firstRange.value = owner.text;
		item.secondRange.value = owner.secondRangeValue;
		item.thirdRange.value = owner.thirdRangeValue;
		item.fourthRange.value = owner.fourthRangeValue;
		item.fifthRange.value = owner.fifthRangeValue;
		// An empty time string becomes null; any other non-numeric value makes Long.valueOf throw
		// NumberFormatException.
		item.firstCounter.value = owner.createdTime.equals("") ? null : Long.valueOf(owner.createdTime);
		item.secondCounter.value = owner.modifiedTime.equals("") ? null : Long.valueOf(owner.modifiedTime);
		entry.value = item;
		owner.entries.add(entry);
	}

	public final SyncState owner;
	public XmlEndHandler(final SyncState owner)
	{
		this.owner = owner;
	}
}
