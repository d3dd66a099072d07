/*
 * At each end of a matched element, builds a BackupState from the text fields collected in the
 * shared SyncState and appends it, wrapped in a ValueHolder, to that state's entries list.
 */
package app.backup;

import android.sax.EndElementListener;

public class EntryEndListener implements EndElementListener {

    public final SyncState document;

    public EntryEndListener(SyncState document) {
        this.document = document;
    }
    
    @Override
    public void end() {
        
        ValueHolder wrapper = new ValueHolder();
        BackupState entry = new BackupState();
        entry.header.value = document.labelText;
        entry.primary.value = document.primaryText;
        entry.secondary.value = document.secondaryText;
        // Empty text gives a null counter; any other text must parse as a long, e.g. "42" gives
        // 42L, or Long.valueOf throws.
        entry.firstCounter.value = document.thirdValue.equals("") ? null : Long.valueOf(document.thirdValue);
        entry.secondCounter.value = document.fourthValue.equals("") ? null : Long.valueOf(document.fourthValue);
        wrapper.value = entry;
        document.entries.add(wrapper);
    }

}
