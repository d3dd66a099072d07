/*
 * Turns an ACTION_VIEW intent into a ScanState, all inside the constructor. The data URI's last
 * path segment is parsed as an item id. Only when a "query" extra is also present is that item's
 * row read from the application database and decoded with the application's CipherSpec. The
 * decoded item, or null when any step does not apply or the lookup fails, is left in the public
 * item field. Its total may then be replaced from the "intent_extra_data_key" extra.
 */
package com.zenvaria.codeguard;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import app.backup.CipherSpec;
import app.backup.EntryDatabase;
import app.backup.ScanState;

/**
 * This class handles intent.ACTION_VIEW intents.
 */

public class ViewIntentHandler
{
    // properties
    public Intent intent;
    /**
     * Stays null unless every step of the constructor's lookup succeeds.
     */
    public ScanState item;

    public ViewIntentHandler(Context context, Intent i)
    {

        this.intent = null;

        item = null;

        intent = i;

        if (intent != null)
        {
            // A null action, or any action other than ACTION_VIEW, leaves item null and does
            // nothing more.
            boolean hasActionViewIntent = intent.getAction() != null && intent.getAction().equals(Intent.ACTION_VIEW);
            if (hasActionViewIntent)
            {
                CipherSpec l_CipherSpec = CgApplication.instance.cipherSpec;
                Intent i1 = intent;

                // get item id from intent data.
                long l_itemId = -1;
                Uri l_entryUri = i1.getData();
                if (l_entryUri != null)
                {
                    String l_uriPathId = l_entryUri.getLastPathSegment();
                    if (l_uriPathId != null)
                    {
                        // A segment that is not a whole number, such as "abc", makes parseLong
                        // throw NumberFormatException. Nothing here catches it, so it leaves the
                        // constructor.
                        l_itemId = Long.parseLong(l_uriPathId);

                        String l_query = i1.getStringExtra("query");
                        boolean hasQuery = l_query != null;
                        // Without the extra, item stays null even for a valid id.
                        if (hasQuery)
                        {
                            EntryDatabase l_entryDb = CgApplication.instance.getDatabase();
                            ScanState l_item = null;
                            try
                            {
                                l_entryDb.ensureDatabaseOpen("getItemEntry");
                                // The id is bound as a query argument rather than joined into the
                                // SQL, and constant recPk and recType columns are selected next to
                                // the item's own columns.
                                Cursor l_cursor = l_entryDb.database.rawQuery("SELECT item.itemID AS recItemPk, item.name AS recItemName, item.createdDate AS recItemCreatedDate, item.lastModifiedDate AS recItemLastModifiedDate, '0' AS recPk, 0 AS recType FROM item WHERE (itemID = ? )",
                                        new String[]{String.valueOf(l_itemId)});
                                // Zero or several matching rows leave the item null.
                                if (l_cursor.getCount() == 1 && l_cursor.moveToFirst())
                                {
                                    l_item = l_entryDb.readCommonEntry(l_CipherSpec, l_cursor);
                                }
                                // The cursor is closed only on the success path, because an
                                // exception thrown by readCommonEntry skips this line.
                                l_cursor.close();
                            }
                            catch (Exception e)
                            {
                                // lookup failed, the item stays null
                            }
                            // Assigned only after the lookup, so a failed lookup leaves item null.
                            item = l_item;
                            if (item != null)
                            {
                                try
                                {
                                    // Only 1 and 2 are kept as modes. Any other number, or a value
                                    // that fails to parse, becomes 0. When the extra is absent the
                                    // mode readCommonEntry produced is left as it is.
                                    String l_modeId = i1.getStringExtra("intent_extra_data_key");
                                    if (l_modeId != null)
                                    {
                                        // Worked example: "02" parses to 2 and is kept, "-1"
                                        // becomes 0, and "x" throws and is set to 0 in the catch
                                        // below.
                                        long l_mode = Long.parseLong(l_modeId);
                                        if (l_mode == 1L || l_mode == 2L)
                                        {
                                            item.total = l_mode;
                                        }
                                        else
                                        {
                                            item.total = 0;
                                        }
                                    }
                                }
                                catch (NumberFormatException e)
                                {
                                    item.total = 0;	// mode is unknown
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
