package app.backup;

import android.sax.Element;
import android.sax.RootElement;

import java.util.List;

import x.AppUtils;

/**
 * Mutable parse state for an import: the SAX elements being listened on, the collected entries,
 * and the field values of the entry currently being read.
 */
public class ImportState extends AppUtils {
    public List<ImportEntry> entries;
    public RootElement root;
    public Element item;
    public Element entry;
    public Element tag;
    public Element value;

    public String labelValue;
    public String nameValue;
    public String dateValue;
    public String typeValue;
    public String pathValue;
    public String genreValue;
    public String artistValue;
    public String albumValue;
    public String yearValue;
    public String titleValue;
    public String sizeValue;
    public String urlValue;
    public String keyValue;
}
