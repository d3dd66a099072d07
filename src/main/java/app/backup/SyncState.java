/*
 * Mutable holder used while parsing XML with android.sax. It keeps the root and nested element
 * handles for items, pins and accounts, the list of parsed entries, and string fields for
 * individual parsed values.
 */
package app.backup;

import android.sax.Element;
import android.sax.RootElement;

import java.util.List;

public class SyncState {
    public List<ValueHolder> entries;
    public RootElement itemsRoot;
    public Element pinsElement;
    public Element pinElement;
    public Element accountsElement;
    public Element accountElement;

    public String labelText;
    public String primaryText;
    public String secondaryText;
    public String thirdValue;
    public String fourthValue;
    public String name;
    public String text;
    public String secondRangeValue;
    public String thirdRangeValue;
    public String fourthRangeValue;
    public String fifthRangeValue;
    public String createdTime;
    public String modifiedTime;
}
