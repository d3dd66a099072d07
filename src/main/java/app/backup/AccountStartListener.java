package app.backup;

import android.sax.StartElementListener;

import org.xml.sax.Attributes;

/**
 * Starts a new PIN record (the <pin> element, despite the name): every PIN field is reset to empty and the name is read from the
 * name attribute.
 */
public class AccountStartListener implements StartElementListener {
    public final SyncState owner;

    public AccountStartListener(SyncState state) {
        owner = state;
    }

    @Override
    public void start(Attributes attr) {
        // Every field is reset first so that values of the previous PIN never carry over into this
        // one.
        owner.labelText = "";
        owner.primaryText = "";
        owner.secondaryText = "";
        owner.thirdValue = "";
        owner.fourthValue = "";
        String name = attr.getValue("name");
        // Without a name attribute the label stays empty rather than null.
        if (name != null) {
            owner.labelText = name;
        }
    }
}
