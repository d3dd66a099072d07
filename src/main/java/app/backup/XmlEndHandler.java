package app.backup;

import android.sax.EndElementListener;

public class XmlEndHandler implements EndElementListener {
	@Override
	public void end () {
		// Runs at each closing item element and appends one entry built from the owner's collected
		// text.
		final ImportEntry entry = new ImportEntry();
		final SyncItem item = new SyncItem();
		item.title.value = owner.titleValue;
		item.firstRange.value = owner.firstRangeValue;
		item.secondRange.value = owner.secondRangeValue;
		item.thirdRange.value = owner.thirdRangeValue;
		item.fourthRange.value = owner.fourthRangeValue;
		item.fifthRange.value = owner.fifthRangeValue;
		// Empty time text becomes null; non-numeric text throws NumberFormatException.
		item.createdTime.value = owner.createdTimeText.equals("") ? null : Long.valueOf(owner.createdTimeText);
		item.modifiedTime.value = owner.modifiedTimeText.equals("") ? null : Long.valueOf(owner.modifiedTimeText);
		entry.item = item;
		owner.entries.add(entry);
	}

	public final SyncState owner;
	public XmlEndHandler(final SyncState owner)
	{
		this.owner = owner;
	}
}
