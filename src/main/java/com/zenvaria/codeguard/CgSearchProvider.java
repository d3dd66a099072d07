/*
 * Content provider that only answers search suggestion queries; delete, getType, insert and update
 * all throw. query loads every entry from the database with the application's cipherSpec and
 * lowercases the last URI segment. It first collects entries whose header starts with that text,
 * then adds entries that merely contain it, using each entry's matched flag to avoid duplicates.
 * Each suggestion becomes a cursor row whose icon depends on the entry type and the theme setting.
 */
package com.zenvaria.codeguard;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.ArrayList;

import app.backup.CipherSpec;
import app.backup.Result;
import app.backup.SyncText;

public class CgSearchProvider extends ContentProvider {

    // UriMatcher used to match against incoming requests
    public static final UriMatcher URI_MATCHER;

    static {
        // The authority is a dot followed by the simple class name; the path with and without a
        // trailing segment both map to code 0.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

        // to respond to queries for search suggestions.
        URI_MATCHER.addURI(
                "." + CgSearchProvider.class.getSimpleName(),
                SearchManager.SUGGEST_URI_PATH_QUERY,
                0);
        URI_MATCHER.addURI(
                "." + CgSearchProvider.class.getSimpleName(),
                SearchManager.SUGGEST_URI_PATH_QUERY + "/*",
                0);
    }

    public CgSearchProvider() {
    }

    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Implement this to handle requests to delete one or more rows.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public String getType(@NonNull Uri uri) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Implement this to handle requests to insert a new row.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri,
                        String[] projection,
                        String selection,
                        String[] selectionArgs,
                        String sortOrder) {

        final int match = URI_MATCHER.match(uri);
        // handle a search suggestion request
        if (match != 0) {
            // Every URI other than the two suggestion patterns throws.
            throw new IllegalArgumentException("Unknown Uri: " + uri);
        }

        // For a URI without a trailing segment this is the suggestion path segment itself, so that
        // text becomes the query.
        String lastPathSegment = uri.getLastPathSegment();

        final String ID_COLUMN = "_id";
        // Now create a cursor for search suggest
        MatrixCursor cursor = new MatrixCursor( new String[]{
                ID_COLUMN,
                SearchManager.SUGGEST_COLUMN_ICON_1,
                SearchManager.SUGGEST_COLUMN_TEXT_1,
                SearchManager.SUGGEST_COLUMN_TEXT_2,
                SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                SearchManager.SUGGEST_COLUMN_INTENT_EXTRA_DATA,
                SearchManager.SUGGEST_COLUMN_QUERY
        });


        final CgApplication app = CgApplication.instance;
        CipherSpec cipher = app.cipherSpec;

        // A failed read yields an empty list, so the cursor is returned with no rows.
        Result result = app.getDatabase().getAllComboEntries(cipher);
        ArrayList<SyncText> items = null;
        if (result.success) {
            items = (ArrayList<SyncText>) result.value;
        } else {
            items = new ArrayList<>();
        }

        if (items != null) {

            ArrayList<SyncText> suggestions = null;
            try{

                // suggest entries that start with this hint.
                suggestions = new ArrayList<>();
                // An empty query matches every entry in the prefix pass, since every string starts
                // with the empty string; a null segment throws here, the catch sets suggestions to
                // null and no rows are added.
                String query = lastPathSegment.toLowerCase().trim();
                query.isEmpty();
                // clear previous matches
                for (SyncText entry: items) {
                    // Flags are reset so the second pass skips only entries matched by this call's
                    // prefix pass.
                    entry.matched = false;
                }
                for (SyncText entry : items) {
                    if (entry.header.value.toLowerCase().startsWith(query)) {
                        suggestions.add(entry);
                        entry.matched = true;
                    }
                }
                // inexact suggestions
                for (SyncText entry : items) {
                    if (!entry.matched) {
                        if (entry.header.value.toLowerCase().contains(query)) {
                            suggestions.add(entry);
                            entry.matched = true;
                        }
                    }
                }
            } catch(Exception ex) {
                suggestions = null;
            }

            if (suggestions != null) {

                // Light and dark settings decide directly; follow-system on API 29 and up and
                // auto-battery below API 29 use the night mode check; any other value keeps the
                // light icons.
                boolean isDark = false;
                Context ctx = this.getContext();
                final String theme = SettingsFragment.getThemeValue();
                if(theme.equals(ctx.getString(R.string.pref_theme_light_value))) {
                    isDark = false;
                } else if(theme.equals(ctx.getString(R.string.pref_theme_dark_value))) {
                    isDark = true;
                } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        theme.equals(ctx.getString(R.string.pref_theme_follow_system_value))) {
                    isDark = SettingsFragment.isNightMode(ctx);
                } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q &&
                        theme.equals(ctx.getString(R.string.pref_theme_auto_battery_value))) {
                    isDark = SettingsFragment.isNightMode(ctx);
                }

                for (SyncText entry : suggestions) {

                    // startTime serves as both the row id and the intent data id.
                    long id = entry.startTime;

                    String drawableName;
                    Uri iconUri;

                    // Type 1 uses the pin-code icon and any other type the login-account icon,
                    // each in a white version for dark themes and black otherwise.
                    if (entry.total == 1L) {
                        if (isDark) {
                            drawableName = "ic_pin_code_white";
                        } else {
                            drawableName = "ic_pin_code_black";
                        }
                    } else {
                        if (isDark) {
                            drawableName = "ic_login_account_white";
                        } else {
                            drawableName = "ic_login_account_black";
                        }
                    }

                    Context cxt = this.getContext();
                    // Without a context no icon URI can be built, and the row is skipped.
                    if (cxt != null) {
                        iconUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE +
                                "://" + cxt.getPackageName() + "/drawable/" + drawableName);

                        String value1 = entry.header.value;
                        long type = entry.total;
                        String value2;
                        // The second line is the title for type 1, the title and summary joined by
                        // a space for type 2, and a question mark for any other type.
                        if (type == 1L) {
                            value2 = entry.title;
                        } else if (type == 2L) {
                            value2 = entry.title + " " + entry.summary;
                        } else {
                            value2 = "?";
                        }

                        // Values follow the cursor's column order: id, icon, header, second line,
                        // intent data id, type as extra data, and the raw segment as the query.
                        cursor.addRow(new Object[]{
                                id,
                                iconUri,
                                value1,
                                value2,
                                id,
                                type,
                                lastPathSegment
                        });
                    }

                }
            }
        }

        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Implement this to handle requests to update one or more rows.
        throw new UnsupportedOperationException("Not yet implemented");
    }
}
