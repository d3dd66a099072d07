/*
 * Reads the version of an entry database and returns it as a major and minor number pair, or as a
 * failed result with a localized message. Databases with a version table take both numbers from
 * its entry. Databases without that table get their numbers from the database version through the
 * cipher config and cipher spec helpers, but only when the database version is below 3.
 */
package app.backup;

import android.content.Context;

import com.zenvaria.codeguard.R;

public class VersionInfo {
    public int major;
    public int minor;

    /**
     * The entry argument is accepted but not stored, so only the two numbers are kept.
     */
    public VersionInfo(int majorVersion, int minorVersion, Metrics entry) {
        major = majorVersion;
        minor = minorVersion;
    }

    public static Result<VersionInfo> readVersion(Context context, EntryDatabase db) {
        VersionInfo version;
        Metrics entry = null;
        // A version table that exists but yields no entry gives a failed result instead of falling
        // back to the database version.
        if (db.tableExists("version")) {
            entry = db.getVersionEntry();
            if (entry == null) {
                return new Result<>(false,
                        context.getString(R.string.error_failed_to_read_version_table));
            }
            version = new VersionInfo(entry.top, entry.left, entry);
        } else {
            // Databases before version 3 have no version table
            int dbVersion = db.getDatabaseVersion();
            // A database at version 3 or higher must have the table, so its absence is reported as
            // a failure with a message.
            if (dbVersion >= 3) {
                return new Result<>(false,
                        context.getString(R.string.error_version_table_missing));
            }
            // The major number comes from cipherKind and the minor number from getModeCategory,
            // both of them taking the same database version.
            version = new VersionInfo(CipherConfig.cipherKind(dbVersion),
                    CipherSpec.getModeCategory(dbVersion), null);
        }
        return new Result<>(version);
    }
}
