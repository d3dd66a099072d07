/*
 * Keeps encrypted pin and account entries in a SQLite database reached through the nested
 * SQLiteOpenHelper, which builds schema version 4 (version, info, item, pin and account tables)
 * and migrates older files. Each pin or account row points at an item row by itemID, and the item
 * row carries the encoded name and dates, so combined writes touch both tables inside one
 * transaction on the shared database field. Writers encode fields through a CipherConfig, and
 * readers decrypt cursor columns through a CipherSpec and sort list results by name.
 * updateDbEncryption and loggedInUpgrade re-encrypt every row in one transaction and report
 * failure through errorCode and the version row's upgradeResult. openWritableDatabase must succeed
 * first; other calls otherwise fail through ensureDatabaseOpen.
 */
package app.backup;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.zenvaria.codeguard.CgApplication;
import com.zenvaria.codeguard.KeyStoreVersion;
import com.zenvaria.codeguard.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.SecretKey;

import util.AppUtils;

public class EntryDatabase
{
    /**
     * Failure codes for the keystore steps of loggedInUpgrade; they go into errorCode and, after
     * rollback, into the version row's upgradeResult column. They start at 9 so they never overlap
     * the encryption-update codes 1 to 8 below.
     */
    private static final int KEYSTORE_STATE_FAILED_GET_KEYS = 9;
    private static final int KEYSTORE_STATE_FAILED_SAVE_KEYS = 10;
    private static final int KEYSTORE_STATE_FAILED_UPDATE = 11;
    private static final int KEYSTORE_STATE_FAILED_CREATE = 12;

    /**
     * Failure codes set by updateDbEncryption, one per step in the order it runs: 1 for any
     * exception, 2 when the info row cannot be read, then 3 to 8 for saving info, reading and
     * rewriting pins, reading and rewriting accounts, and writing the version row.
     */
    private static final int ENCRYPTION_UPDATE_EXCEPTION = 1;
    private static final int MISSING_INFO_ERROR = 2;
    private static final int UPDATE_INFO_ERROR = 3;
    private static final int GET_PINS_ERROR = 4;
    private static final int UPDATE_PINS_ERROR = 5;
    private static final int GET_ACCOUNTS_ERROR = 6;
    private static final int UPDATE_ACCOUNTS_ERROR = 7;
    private static final int UPDATE_VERSION_ERROR = 8;

    /**
     * Name of the database file; it is handed to OpenHelper and resolved against the app's
     * database directory by getDatabaseFilePath.
     */
    public final String databaseName;
    public final OpenHelper openHelper;

    /**
     * Shared handle used by every query and transaction helper. It stays null until
     * openWritableDatabase gets a handle from the helper and is reset to null by closeDatabase, so
     * ensureDatabaseOpen can tell a handle that was never opened from one that was closed.
     */
    public SQLiteDatabase database = null;
    /**
     * Compiled on each successful open; closeDatabase does not reset it.
     */
    public SQLiteStatement itemCountStatement = null;

    /**
     * Last failure code, either from updateDbEncryption (1 to 8) or from loggedInUpgrade's
     * keystore steps (9 to 12). loggedInUpgrade resets it to -1 when it starts, and nothing else
     * clears it, so a value remains until the next failure or upgrade.
     */
    public int errorCode;

    public EntryDatabase(Context context, String dbName)
    {
        super();

        databaseName = dbName;
        // Schema version 4 goes to SQLiteOpenHelper, which runs onCreate for a new file and
        // onUpgrade when the file's stored user_version is lower. The onUpgrade branches and the
        // getDatabaseVersion() >= 4 checks that gate the date columns both assume this number.
        openHelper = new OpenHelper(context, dbName, null, 4);
    }

    /**
     * Returns true in every case. The field is cleared only after close returns, so if close
     * throws, the field keeps the old handle and the exception is swallowed.
     */
    public boolean closeDatabase()
    {
        if (isDatabaseOpen())
        {
            try
            {
                if (database != null)
                {
                    database.close();
                    database = null;
                }
            }
            catch (Exception e)
            {
                // Nothing to do here
            }
        }

        return true;
    }

    /**
     * Opens through the helper, which may run onCreate or onUpgrade first. Compiling the three
     * COUNT statements also checks that item, pin and account exist. compileStatement throws a
     * SQLException for a missing table, so a schema that onCreate dropped after a partial failure
     * makes this return false while database stays assigned. Only SQLException is caught; other
     * exceptions reach the caller.
     */
    public final boolean openWritableDatabase()
    {
        boolean result = false;

        if (openHelper != null)
        {
            try
            {
                database = openHelper.getWritableDatabase();

                if (database != null)
                {
                    itemCountStatement = database.compileStatement("SELECT COUNT(*) FROM item");
                    database.compileStatement("SELECT COUNT(*) FROM pin");
                    database.compileStatement("SELECT COUNT(*) FROM account");
                    result = true;
                }
            }
            catch (SQLException e)
            {
                // Ignored
            }
        }

        return result;
    }

    /**
     * Throws with the localized "not open" text plus the caller tag. The "(null)" marker separates
     * a handle that was never opened, or was cleared by closeDatabase, from one that SQLite
     * reports as closed. Most methods call this first inside their try, so the exception turns
     * into false, null or a failed Result.
     */
    public final void ensureDatabaseOpen(String caller) throws Exception
    {
        if (database == null)
        {
            throw new Exception(CgApplication.instance.getString(R.string.database_not_open) + " (null) " + caller);
        }
        else if (!database.isOpen())
        {
            throw new Exception(CgApplication.instance.getString(R.string.database_not_open) + " " + caller);
        }
    }

    /**
     * Check if a Database is currently open
     *
     * @return True if currently open
     */
    public boolean isDatabaseOpen()
    {
        boolean result = false;

        if (database != null)
        {
            result = database.isOpen();
        }
        return result;
    }

    /**
     * Re-encrypts the whole database from fromSpec to toSpec in one transaction: the info row,
     * then every pin, then every account, then the version row. Each step runs only if the
     * previous one succeeded. The first failure stores its step code in errorCode and leaves the
     * transaction unmarked, so endTransaction rolls back every row written so far. Returns true
     * with no work when the version row already records dbVersion or higher.
     */
    public final boolean updateDbEncryption(int dbVersion, CipherSpec fromSpec, CipherConfig toSpec)
    {
        // Example: a version row written by onUpgrade records dbVersion 2, so a call with
        // dbVersion 3 continues past this check while a call with 2 returns true at once. Without
        // a version table, or without exactly one version row, the upgrade always runs.
        if (tableExists("version"))
        {
            Metrics record = getVersionEntry();
            if (record != null && record.depth >= dbVersion)
            {
                // This version was already upgraded so we do not need to do anything else
                return true;
            }
        }

        boolean result = false;
        int errCode;

        try
        {
            // The transaction opens before the open check. When database is null, beginTransaction
            // does nothing, and the thrown exception lands in the catch below, where
            // endTransaction also does nothing.
            beginTransaction();
            ensureDatabaseOpen("update_db_encryption");

            // Decrypted with the old spec; null here means zero or several info rows, or a failed
            // read.
            StateHolder infoRecord = getInfoEntry(fromSpec);
            if (infoRecord == null)
            {
                errCode = MISSING_INFO_ERROR;
            }
            else if (!saveInfo(false, toSpec, infoRecord))
            {
                errCode = UPDATE_INFO_ERROR;
            }
            else
            {
                // updatePinEntry and updateAccountEntry open nested transactions. On Android, a
                // nested transaction that ends without being marked successful makes the enclosing
                // one roll back, so one failed row also fails any transaction that wraps this
                // call, such as the one in loggedInUpgrade.
                Result<ArrayList<BackupState>> pinResult = getAllPinEntries(fromSpec);
                if (!pinResult.success || pinResult.value == null)
                {
                    errCode = GET_PINS_ERROR;
                }
                else
                {
                    boolean pinsUpdated = true;
                    for (BackupState pinRecord : pinResult.value)
                    {
                        if (!updatePinEntry(toSpec, pinRecord))
                        {
                            pinsUpdated = false;
                            break;
                        }
                    }

                    if (!pinsUpdated)
                    {
                        errCode = UPDATE_PINS_ERROR;
                    }
                    else
                    {
                        Result<ArrayList<SyncItem>> accountResult = getAllAccounts(fromSpec);
                        if (!accountResult.success || accountResult.value == null)
                        {
                            errCode = GET_ACCOUNTS_ERROR;
                        }
                        else
                        {
                            boolean accountsUpdated = true;
                            for (SyncItem accountRecord : accountResult.value)
                            {
                                if (!updateAccountEntry(toSpec, accountRecord))
                                {
                                    accountsUpdated = false;
                                    break;
                                }
                            }

                            if (!accountsUpdated)
                            {
                                errCode = UPDATE_ACCOUNTS_ERROR;
                            }
                            else
                            {
                                // The version row is rewritten to describe the new encryption.
                                // encType is the new config's type, decType is its cipher family,
                                // keyId is the new config's state, and upgradeResult 0 marks
                                // success. The keystore version comes from
                                // KeyStoreVersion.current().
                                int encType = toSpec.type;
                                int decType = CipherConfig.cipherFamily(encType);
                                int keyStoreVersion = KeyStoreVersion.current().version;
                                int keyId = toSpec.state;

                                ContentValues values = new ContentValues();

                                values.put("ksVersion", keyStoreVersion);
                                values.put("keyId", keyId);
                                values.put("dbVersion", dbVersion);
                                values.put("dbEncType", encType);
                                values.put("dbDecType", decType);
                                values.put("upgradeResult", 0);

                                // updateVersionEntry accepts exactly one updated row, so a missing
                                // version table or row fails this step with code 8 and rolls
                                // everything back.
                                if (updateVersionEntry(values))
                                {
                                    errCode = 0;
                                    result = true;
                                }
                                else
                                {
                                    errCode = UPDATE_VERSION_ERROR;
                                }
                            }
                        }
                    }
                }
            }

            // Only a fully successful run marks the transaction; endTransaction below then
            // commits, and otherwise it rolls back.
            if (result)
            {
                markTransactionSuccessful();
            }
        }
        catch (Exception e)
        {
            // An exception from any step ends the transaction and reports code 1, replacing any
            // step code; result is returned as it stood when the exception was thrown.
            endTransaction();
            errorCode = ENCRYPTION_UPDATE_EXCEPTION;
            return result;
        }
        catch (Throwable e)
        {
            // Errors that are not Exceptions still end the transaction before being rethrown, so
            // the transaction does not stay open.
            endTransaction();
            errorCode = ENCRYPTION_UPDATE_EXCEPTION;
            throw e;
        }

        // errorCode is written only on failure; a success leaves the previous value in place.
        endTransaction();
        if (!result)
        {
            errorCode = errCode;
        }

        return result;
    }

    /**
     * Writes the info row from userData. first is encoded with mode 1 and second with mode 2,
     * matching how readInfoEntry decodes them, and mode goes into version3 unchanged. isInsert
     * picks an insert for a fresh table (onCreate leaves info empty), or an update of every
     * existing info row.
     */
    public boolean saveInfo(boolean isInsert, CipherConfig spec, StateHolder userData)
    {
        ContentValues values = new ContentValues();
        values.put("version1", ((CipherText)userData.first).encode(1, spec));
        values.put("version2", ((CipherText)userData.second).encode(2, spec));
        values.put("version3", userData.mode);
        return updateInfoEntry(isInsert, values);
    }

    /**
     * Changes only upgradeResult, and succeeds only when the table holds exactly one version row.
     */
    public final boolean updateVersionUpgradeResult(int resultCode)
    {
        ContentValues values = new ContentValues();
        values.put("upgradeResult", resultCode);
        return updateVersionEntry(values);
    }

    /**
     * Opens the database first, so any open-time schema work has run before the file is checked. A
     * failed open gives a Result holding false. Only an exception thrown while opening or
     * resolving the path gives a Result built from that exception.
     */
    public Result<Void> databaseFileExists()
    {
        boolean fileExists = false;
        try
        {
            if (openWritableDatabase())
            {
                String path = getDatabaseFilePath();
                File dbFile = new File(path);
                fileExists = dbFile.exists();
            }
        }
        catch (SQLException e)
        {
            return new Result<>(e);
        }
        catch (Exception e)
        {
            return new Result<>(e);
        }
        return new Result<>(fileExists);
    }

    public String getDatabaseFilePath()
    {
        // Context.getDatabasePath resolves the name inside the app's private database directory;
        // the file need not exist.
        String path = CgApplication.instance.getDatabasePath(databaseName).getAbsolutePath();
        return path;
    }

    /** Hash iterations of the password key that protects the keys in a backup file. */
    public int getHashIterations()
    {
        return 10000;
    }

    public static class OpenHelper extends SQLiteOpenHelper
    {
        /**
         * user_version read from the file during the first onUpgrade; -1 means it has not been
         * read or the read failed. Only onUpgrade writes it.
         */
        public int cachedUserVersion = -1;

        /**
         * The factory argument is not passed on; the superclass always gets null and uses the
         * default cursor factory.
         */
        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, null, version);
        }

        @Override
        public void onOpen(SQLiteDatabase db)
        {
        }

        /**
         * Builds schema version 4 from scratch. The version row comes first, using the current
         * keystore version and the state of a CipherConfig made for cipherKind(4). Then come info,
         * item (with date columns and a UNIQUE name), pin and account, each created only if the
         * previous step worked. The info table is left empty for saveInfo(true, ...) to fill.
         * After a failed table, openWritableDatabase fails when it compiles its COUNT statements.
         */
        @Override
        public void onCreate(SQLiteDatabase db)
        {
            // Start fresh
            dropAllTables(db);

            boolean result = false;
            try
            {
                // Only this spec's state is kept, as the version row's keyId. A null spec leaves
                // result false, so no further tables are created.
                CipherConfig spec = CipherConfig.create(CipherConfig.cipherKind(4), null, null);
                if (spec != null)
                {
                    result = createVersionTable(db, KeyStoreVersion.current().version, spec.state, 4);
                }
            }
            catch (Exception e)
            {
                result = false;
            }

            if (result)
            {
                try
                {
                    db.execSQL("CREATE TABLE info (version1 TEXT, version2 TEXT, version3 INTEGER)");
                    result = true;
                }
                catch (Exception e)
                {
                    result = false;
                }

                if (result)
                {
                    try
                    {
                        db.execSQL("CREATE TABLE item (itemID INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT CONSTRAINT name_con UNIQUE, createdDate TEXT DEFAULT '',lastModifiedDate TEXT DEFAULT '');");
                        result = true;
                    }
                    catch (Exception e)
                    {
                        result = false;
                    }

                    if (result)
                    {
                        try
                        {
                            db.execSQL("CREATE TABLE pin (pinID INTEGER PRIMARY KEY AUTOINCREMENT, itemID INTEGER NOT NULL, code TEXT, note TEXT);");
                            result = true;
                        }
                        catch (Exception e)
                        {
                            result = false;
                        }

                        if (result)
                        {
                            try
                            {
                                db.execSQL("CREATE TABLE account (accountID INTEGER PRIMARY KEY AUTOINCREMENT, itemID INTEGER NOT NULL, userID TEXT, password TEXT, domain TEXT, server TEXT, note TEXT);");
                                result = true;
                            }
                            catch (Exception e)
                            {
                                result = false;
                            }

                            if (result)
                            {
                                // All five tables exist; returning here skips the cleanup drop
                                // below.
                                return;
                            }
                        }

                    }

                }

                // Runs only when the version step succeeded and a later CREATE TABLE failed; it
                // drops what was made so far.
                dropAllTables(db);
            }
        }

        /**
         * Migrates from oldVersion to newVersion for each pair up to 4, and each starting version
         * applies every step its target needs. Example, 1 to 4: info gains version3 set to 1, a
         * version table is created recording dbVersion 2 with ksVersion 1 and keyId 1, and item
         * gains the two date columns. Other pairs, including any oldVersion of 4 or more, change
         * nothing. SQL errors are not caught here, so the helper's upgrade transaction does not
         * commit and openWritableDatabase returns false.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // user_version is read at most once per helper instance and kept in cachedUserVersion;
            // the migration steps below do not consult it.
            if (cachedUserVersion == -1)
            {
                try
                {
                    cachedUserVersion = -1;
                    Cursor cursor = db.rawQuery("PRAGMA user_version", null);
                    if (cursor.moveToFirst())
                    {
                        cachedUserVersion = cursor.getInt(0);
                    }
                    cursor.close();
                }
                catch (Exception e)
                {
                    // ignored
                }
            }

            switch (oldVersion)
            {
                case 1:
                    if (newVersion == 2)
                    {
                        addVersion3Column(db);
                    }
                    else if (newVersion == 3)
                    {
                        addVersion3Column(db);
                        // The version row records dbVersion 2 with ksVersion and keyId 1,
                        // describing data that still uses the older encryption, so a later
                        // updateDbEncryption to version 3 or more does not skip the re-encryption.
                        createVersionTable(db, 1, 1, 2);
                    }
                    else if (newVersion == 4)
                    {
                        addVersion3Column(db);
                        createVersionTable(db, 1, 1, 2);
                        addItemDateColumns(db);
                    }
                    break;

                case 2:
                    if (newVersion == 3)
                    {
                        createVersionTable(db, 1, 1, 2);
                    }
                    else if (newVersion == 4)
                    {
                        createVersionTable(db, 1, 1, 2);
                        addItemDateColumns(db);
                    }
                    break;

                case 3:
                    if (newVersion == 4)
                    {
                        addItemDateColumns(db);
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * An empty override replaces SQLiteOpenHelper's default, which throws on a downgrade, so a
         * file whose version exceeds 4 opens with its schema unchanged.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
        }

        /**
         * Replaces the version table so it holds exactly one row, which updateVersionEntry and
         * getVersionEntry require. encType and decType are derived from dbVersion through
         * CipherConfig.cipherKind and CipherSpec.getModeCategory. upgradeResult starts at 1 until
         * updateDbEncryption writes 0. SQL errors from DROP or CREATE propagate; false means only
         * that the insert returned -1.
         */
        public final boolean createVersionTable(SQLiteDatabase db, int ksVersion, int keyId, int dbVersion)
        {
            db.execSQL("DROP TABLE IF EXISTS version");
            db.execSQL("CREATE TABLE version (ksVersion INTEGER, keyId INTEGER, dbVersion INTEGER, dbEncType INTEGER, dbDecType INTEGER, upgradeResult INTEGER)");

            boolean result = true;

            int encType = CipherConfig.cipherKind(dbVersion);
            int decType = CipherSpec.getModeCategory(dbVersion);

            ContentValues versionInfo = new ContentValues();
            versionInfo.put("ksVersion", ksVersion);
            versionInfo.put("keyId", keyId);
            versionInfo.put("dbVersion", dbVersion);
            versionInfo.put("dbEncType", encType);
            versionInfo.put("dbDecType", decType);
            versionInfo.put("upgradeResult", 1);

            long insertId = db.insert("version", null, versionInfo);
            if (insertId == -1)
            {
                result = false;
            }
            return result;
        }

        /**
         * ADD COLUMN leaves existing info rows NULL in version3, so every row is then set to 1;
         * readInfoEntry reads this column with getInt.
         */
        public final void addVersion3Column(SQLiteDatabase db)
        {
            db.execSQL("ALTER TABLE info ADD COLUMN version3 INTEGER");

            ContentValues values = new ContentValues();
            values.put("version3", 1);
            db.update("info", values, null, null);
        }

        /**
         * Existing items get empty dates, which getLastModifiedItem filters out. buildItemValues
         * writes dates only once getDatabaseVersion reports 4 or more.
         */
        public final void addItemDateColumns(SQLiteDatabase db)
        {
            db.execSQL("ALTER TABLE item ADD COLUMN createdDate TEXT DEFAULT ''");
            db.execSQL("ALTER TABLE item ADD COLUMN lastModifiedDate TEXT DEFAULT ''");
        }

        /**
         * Errors are swallowed so dropAllTables keeps dropping the remaining tables. The name is
         * concatenated into the SQL; callers here pass only fixed table names.
         */
        public final void dropTableIfExists(SQLiteDatabase db, String tableName)
        {
            try
            {
                String command = "DROP TABLE IF EXISTS " + tableName;
                db.execSQL(command);
            }
            catch (Exception e)
            {
                // Nothing to do here
            }
        }

        /**
         * Drops the version table first and item last; a missing table is skipped through IF
         * EXISTS.
         */
        public final void dropAllTables(SQLiteDatabase db)
        {
            dropTableIfExists(db, "version");
            dropTableIfExists(db, "info");
            dropTableIfExists(db, "account");
            dropTableIfExists(db, "pin");
            dropTableIfExists(db, "item");
        }
    }

    /**
     * With isInsert, a row is added and any id other than -1 counts as success. Otherwise every
     * info row is updated, since no where clause is given, and at least one changed row counts as
     * success. A closed database or an SQL error gives false.
     */
    public final boolean updateInfoEntry(boolean isInsert, ContentValues values)
    {
        boolean result = false;
        try
        {
            ensureDatabaseOpen("updateInfoEntry");
            if (isInsert)
            {
                long insertId = database.insert("info", null, values);
                if (insertId != -1)
                {
                    result = true;
                }
            }
            else
            {
                int count = database.update("info", values, null, null);
                if (count > 0)
                {
                    result = true;
                }
            }
        }
        catch (Exception e)
        {
            // ignored
        }

        return result;
    }

    /**
     * Applies values to every version row but reports success only when exactly one row changed,
     * so an empty or missing table gives false.
     */
    public final boolean updateVersionEntry(ContentValues values)
    {
        boolean result = false;
        try
        {
            ensureDatabaseOpen("updateVersionEntry");
            int count = database.update("version", values, null, null);
            if (count == 1)
            {
                result = true;
            }
        }
        catch (Exception e)
        {
            // Nothing to do here
        }

        return result;
    }

    /**
     * Removes every row of the named table. Returns true even when the table was already empty,
     * and false for a closed database or an SQL error such as a missing table.
     */
    public final boolean deleteAllEntries(String tableName)
    {
        boolean result = false;

        try
        {
            ensureDatabaseOpen("deleteAllEntries");
            database.delete(tableName, null, null);
            result = true;
        }
        catch (Exception e)
        {
            // Nothing to do here
        }

        return result;
    }

    /**
     * The three transaction helpers do nothing while database is null. Each beginTransaction must
     * be paired with endTransaction; calls nest, and only transactions marked successful before
     * ending will commit.
     */
    public void beginTransaction()
    {
        if (database != null)
        {
            database.beginTransaction();
        }
    }

    public void markTransactionSuccessful()
    {
        if (database != null)
        {
            database.setTransactionSuccessful();
        }
    }

    public void endTransaction()
    {
        if (database != null)
        {
            database.endTransaction();
        }
    }

    /**
     * Reads the version row only when exactly one exists; zero rows, several rows, a missing table
     * or a closed database all give null.
     */
    public Metrics getVersionEntry()
    {
        Metrics result = null;
        try
        {
            ensureDatabaseOpen("getVersionEntry");

            String[] whereArgs = { };

            String query = "SELECT version.ksVersion AS recVersionKsVersion, version.keyId AS recVersionKeyId, version.dbVersion AS recVersionDbVersion, version.dbEncType AS recVersionDbEncType, version.dbDecType AS recVersionDbDecType, version.upgradeResult AS recVersionUpgradeResult FROM version";

            Cursor cursor = null;
            cursor = database.rawQuery(query, whereArgs);
            if (cursor.getCount() == 1 && cursor.moveToFirst())
            {
                result = readVersionEntry(cursor);
            }
            cursor.close();
        }
        catch (Exception e)
        {
            // Nothing to do here
        }

        return result;
    }

    /**
     * Looks the name up in sqlite_master with a bound parameter; DISTINCT collapses index rows
     * that carry the same tbl_name. Any error, including a closed database, reports false.
     */
    public boolean tableExists(String tableName)
    {
        boolean result = false;
        try
        {
            ensureDatabaseOpen("tableExists");

            String[] whereArgs = { tableName };
            Cursor cursor = database.rawQuery("SELECT DISTINCT tbl_name FROM sqlite_master WHERE tbl_name = ?", whereArgs);
            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    result = true;
                }
                cursor.close();
            }
        }
        catch (Exception e)
        {
            // Nothing to do here at the moment
        }
        return result;
    }

    /**
     * Inserts the item row and then the account row in one transaction. The finally block marks
     * the transaction successful only when the account insert returned an id, so a failed item
     * insert, a failed account insert or an exception rolls both back. On success the Result holds
     * the item id and the account id. record.itemId and record.startTime are set along the way and
     * are not reset on rollback.
     */
    public Result<LongPair> insertAccount(CipherConfig encoder, SyncItem record)
    {
        LongPair result = null;

        long insertIdAccount = -1;
        try
        {
            beginTransaction();

            Result<LongPair> itemResult = insertItemEntry(encoder, record);
            if (!itemResult.success || itemResult.value == null)
            {
                return new Result<>(false);
            }

            // The new item id becomes the foreign key that buildAccountValues writes into
            // account.itemID, so it must be set before the values are built.
            record.itemId = itemResult.value.first;

            ensureDatabaseOpen("insertAccountEntry");

            ContentValues values = buildAccountValues(encoder, record);

            insertIdAccount = database.insert("account", null, values);
            if (insertIdAccount == -1)
            {
                return new Result<>(false);
            }

            result = new LongPair(record.itemId, insertIdAccount);
        }
        catch (SQLException e)
        {
            return new Result<>(e);
        }
        catch (Exception e)
        {
            return new Result<>(e);
        }
        finally
        {
            if (insertIdAccount != -1)
            {
                markTransactionSuccessful();
            }
            endTransaction();
        }

        return new Result<>(result);
    }

    /**
     * Same transaction pattern as insertAccount for a pin row, except that a failed item insert
     * passes on its message, such as the name-too-short text from insertItemEntry. Every return
     * inside the try still runs the finally block, which commits only when a pin row id was
     * obtained.
     */
    public Result<LongPair> insertPin(CipherConfig encoder, BackupState record)
    {
        LongPair result = null;

        long insertIdPin = -1;
        try
        {
            beginTransaction();

            ensureDatabaseOpen("insertPinEntry");

            Result<LongPair> itemResult = insertItemEntry(encoder, record);
            if (!itemResult.success || itemResult.value == null)
            {
                String errorMsg = itemResult.getErrorMessage();
                if (errorMsg != null && errorMsg.length() > 0)
                {
                    return new Result<>(false, errorMsg);
                }
                else
                {
                    return new Result<>(false);
                }
            }

            record.itemId = itemResult.value.first;

            ContentValues values = buildPinValues(encoder, record);

            insertIdPin = database.insert("pin", null, values);
            if (insertIdPin == -1)
            {
                return new Result<>(false);
            }

            result = new LongPair(record.itemId, insertIdPin);
        }
        catch (SQLException e)
        {
            return new Result<>(e);
        }
        catch (Exception e)
        {
            return new Result<>(e);
        }
        finally
        {
            if (insertIdPin != -1)
            {
                markTransactionSuccessful();
            }

            endTransaction();
        }

        return new Result<>(result);
    }

    /**
     * Inserts one item row without its own transaction; callers wrap it together with the pin or
     * account insert. An empty name is rejected before any write. The new row id, or -1 when the
     * insert fails (for example, on the UNIQUE constraint of the encoded name), is written into
     * record.startTime. The second half of the returned pair is -1.
     */
    public final Result<LongPair> insertItemEntry(CipherConfig encoder, ScanState record)
    {
        LongPair result = null;

        try
        {
            ensureDatabaseOpen("insertItemEntry");

            if (record.header.length() < 1)
            {
                return new Result<>(false, CgApplication.instance.getString(R.string.error_db_name_too_short));
            }

            ContentValues values = buildItemValues(encoder, record);
            long insertIdItem = database.insert("item", null, values);
            record.startTime = insertIdItem;

            if (insertIdItem == -1)
            {
                return new Result<>(false);
            }

            result = new LongPair(insertIdItem, -1L);
        }
        catch (SQLException e)
        {
            return new Result<>(e);
        }
        catch (Exception e)
        {
            return new Result<>(e);
        }

        return new Result<>(result);
    }

    /**
     * The name is encoded with mode 1 and trimmed. The date columns exist only from schema version
     * 4, so they are added only then; a closed database reports -1 and also leaves them out.
     */
    public final ContentValues buildItemValues(CipherConfig encoder, ScanState record)
    {
        ContentValues result = new ContentValues();

        result.put("name", record.header.encode(1, encoder).trim());
        if (getDatabaseVersion() >= 4)
        {
            result.put("createdDate", record.firstCounter.encode(encoder).trim());
            result.put("lastModifiedDate", record.secondCounter.encode(encoder).trim());
        }
        return result;
    }

    /**
     * record.itemId must already hold the item row id. The five ranges map in order to userID,
     * password, domain, server and note, each encoded with mode 1, matching readAccount.
     */
    public final ContentValues buildAccountValues(CipherConfig encoder, SyncItem record)
    {
        ContentValues result = new ContentValues();
        result.put("itemID", record.itemId);
        result.put("userID", record.firstRange.encode(1, encoder));
        result.put("password", record.secondRange.encode(1, encoder));
        result.put("domain", record.thirdRange.encode(1, encoder));
        result.put("server", record.fourthRange.encode(1, encoder));
        result.put("note", record.fifthRange.encode(1, encoder));
        return result;
    }

    /**
     * As with accounts, itemId must be set first. primary becomes code and secondary becomes note,
     * each encoded with mode 1, matching readPinEntry.
     */
    public final ContentValues buildPinValues(CipherConfig encoder, BackupState record)
    {
        ContentValues result = new ContentValues();
        result.put("itemID", record.itemId);
        result.put("code", record.primary.encode(1, encoder));
        result.put("note", record.secondary.encode(1, encoder));
        return result;
    }

    /**
     * Rewrites the item row whose itemID equals record.startTime, the id that readItemEntry and
     * insertItemEntry store there. An empty name skips the write and returns false. The where
     * clause is built from a long, so no text is concatenated into it.
     */
    public boolean updateItemEntry(CipherConfig encoder, ScanState record)
    {
        boolean result = false;

        try
        {
            ensureDatabaseOpen("updateItemEntry");

            if (record.header.length() >= 1)
            {
                ContentValues values = buildItemValues(encoder, record);
                String where = "itemID=" + record.startTime;
                int count = database.update("item", values, where, null);
                if (count > 0)
                {
                    result = true;
                }
            }
        }
        catch (Exception e)
        {
            // Nothing to do here and we still handle the "result" the same
        }
        return result;
    }

    /**
     * True only when exactly one item row was removed; zero matches or an error give false.
     */
    public final boolean deleteItemEntry(long itemRowId)
    {
        boolean result = false;

        try
        {
            ensureDatabaseOpen("deleteItemEntry");

            String where = "itemID=" + itemRowId;
            int count = database.delete("item", where, null);
            if (count == 1)
            {
                result = true;
            }
        }
        catch (Exception e)
        {
            // Nothing to do here and we still handle the "result" the same
        }
        return result;
    }

    /**
     * Updates the item row and then the account row in one transaction, finding the account row by
     * record.endTime, the recPk that readAccount stores. The transaction is marked successful only
     * when both updates changed a row. When this runs inside updateDbEncryption's transaction, a
     * false here also fails that outer transaction.
     */
    public boolean updateAccountEntry(CipherConfig encoder, SyncItem record)
    {
        boolean result = false;

        try
        {
            beginTransaction();

            ensureDatabaseOpen("updateAccountEntry");

            result = updateItemEntry(encoder, record);
            if (result)
            {
                result = false;
                ContentValues values = buildAccountValues(encoder, record);
                String where = "accountID=" + record.endTime;
                int count = database.update("account", values, where, null);
                if (count > 0)
                {
                    result = true;
                }
            }
        }
        catch (Exception e)
        {
            result = false;
        }
        finally
        {
            if (result)
            {
                markTransactionSuccessful();
            }

            endTransaction();
        }
        return result;
    }

    /**
     * Same shape as updateAccountEntry for pins: the item row is found by startTime and the pin
     * row by endTime, and the transaction commits only when both changed.
     */
    public boolean updatePinEntry(CipherConfig encoder, BackupState record)
    {
        boolean result = false;

        try
        {
            beginTransaction();
            ensureDatabaseOpen("updatePinEntry");

            result = updateItemEntry(encoder, record);
            if (result)
            {
                result = false;
                ContentValues values = buildPinValues(encoder, record);
                String where = "pinID=" + record.endTime;
                int count = database.update("pin", values, where, null);
                if (count > 0)
                {
                    result = true;
                }
            }
        }
        catch (Exception e)
        {
            // Nothing to do here and we still handle the "result" the same
            result = false;
        }
        finally
        {
            if (result)
            {
                markTransactionSuccessful();
            }

            endTransaction();
        }
        return result;
    }

    /**
     * Looks up one pin by its pinID, joined to its item. When no single row matches, the Result
     * holds a null value rather than an error.
     */
    public Result<BackupState> getPinEntry(CipherSpec decoder, long rowId)
    {
        String[] whereArgs = { String.valueOf(rowId) };

        BackupState record = null;

        try
        {
            ensureDatabaseOpen("getPinEntry");

            String query = "SELECT item.itemID AS recItemPk, item.name AS recItemName, item.createdDate AS recItemCreatedDate, item.lastModifiedDate AS recItemLastModifiedDate, pin.pinID AS recPk, '1' AS recType, pin.itemID AS recPinItemFk, pin.code AS recPinCode, pin.note AS recPinNote FROM item INNER JOIN pin ON (item.itemID = pin.itemID) WHERE (pinID = ? )";

            Cursor cursor = null;
            cursor = database.rawQuery(query, whereArgs);
            if (cursor.getCount() == 1 && cursor.moveToFirst())
            {
                record = readPinEntry(decoder, cursor);
            }
            cursor.close();
        }
        catch (SQLException e)
        {
            return new Result<>(e);
        }
        catch (Exception e)
        {
            return new Result<>(e);
        }

        return new Result<>(record);
    }

    /**
     * Returns all pins joined to their items, sorted by decrypted name ignoring case; a closed
     * database gives an empty list, not an error. Each record goes before the first existing entry
     * whose name compares greater, so equal names keep query order. Example: with list [alpha,
     * Gamma] and new "beta", beta sorts after alpha but before Gamma, so it lands at index 1,
     * giving [alpha, beta, Gamma]. This insertion sort costs O(n²) comparisons.
     */
    public Result<ArrayList<BackupState>> getAllPinEntries(CipherSpec decoder)
    {
        ArrayList<BackupState> result = null;
        try
        {
            if (!isDatabaseOpen())
            {
                result = new ArrayList<>();
                return new Result<>(result);
            }

            ensureDatabaseOpen("getAllPinEntries");

            String query = "SELECT item.itemID AS recItemPk, item.name AS recItemName, item.createdDate AS recItemCreatedDate, item.lastModifiedDate AS recItemLastModifiedDate, pin.pinID AS recPk, '1' AS recType, pin.itemID AS recPinItemFk, pin.code AS recPinCode, pin.note AS recPinNote FROM item INNER JOIN pin ON (item.itemID = pin.itemID)";

            Cursor cursor = null;
            cursor = database.rawQuery(query, null);

            result = new ArrayList<>(cursor.getCount());
            if (cursor.moveToFirst())
            {
                do
                {
                    BackupState record = readPinEntry(decoder, cursor);
                    int insertPosition = result.size();
                    for (int index = 0; index < result.size(); index++)
                    {
                        int compare = record.header.value.compareToIgnoreCase(result.get(index).header.value);
                        if (compare < 0)
                        {
                            insertPosition = index;
                            break;
                        }
                    }
                    result.add(insertPosition, record);

                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (SQLException e)
        {
            return new Result<>(e);
        }
        catch (Exception e)
        {
            return new Result<>(e);
        }

        return new Result<>(result);
    }

    /**
     * Deletes the pin row found by record.endTime and, only when exactly one row went, its item
     * row by record.itemId, both in one transaction. success is set from the pin delete's count.
     */
    public boolean deletePinEntry(BackupState record)
    {
        boolean success = false;

        try
        {
            beginTransaction();
            ensureDatabaseOpen("deletePinEntry");

            String where = "pinID=" + record.endTime;
            int count = database.delete("pin", where, null);
            if (count == 1)
            {
                deleteItemEntry(record.itemId);
                success = true;
            }

            if (success)
            {
                markTransactionSuccessful();
            }
        }
        catch (Exception e)
        {
            // Nothing to do here
        }
        finally
        {
            endTransaction();
        }

        return success;
    }

    /**
     * Same as deletePinEntry, with the account row found by record.endTime.
     */
    public boolean deleteAccountEntry(SyncItem record)
    {
        boolean success = false;

        try
        {
            beginTransaction();
            ensureDatabaseOpen("deleteAccountEntry");

            String where = "accountID=" + record.endTime;
            int count = database.delete("account", where, null);
            if (count == 1)
            {
                deleteItemEntry(record.itemId);
                success = true;
            }
            if (success)
            {
                markTransactionSuccessful();
            }
        }
        catch (Exception e)
        {
            // Nothing to do here
        }
        finally
        {
            endTransaction();
        }

        return success;
    }

    /**
     * Returns a live cursor over pins (recType '1') and accounts (recType '2') that share the item
     * columns; the caller owns and must close it. Throws when the database is not open.
     */
    public Cursor getAllComboCursor() throws Exception
    {
        ensureDatabaseOpen("getAllCommonDataForAllEntries");

        String query = "SELECT item.itemID AS recItemPk, item.name AS recItemName, item.createdDate AS recItemCreatedDate, item.lastModifiedDate AS recItemLastModifiedDate, pin.pinID AS recPk, '1' AS recType FROM item INNER JOIN pin ON (item.itemID = pin.itemID) UNION SELECT item.itemID AS recItemPk, item.name AS recItemName, item.createdDate AS recItemCreatedDate, item.lastModifiedDate AS recItemLastModifiedDate, account.accountID AS recPk, '2' AS recType FROM item INNER JOIN account ON (item.itemID = account.itemID)";

        Cursor cursor = null;
        cursor = database.rawQuery(query, null);

        return cursor;
    }

    public int getDatabaseVersion()
    {
        int result = -1;

        if (database != null && database.isOpen())
        {
            result = database.getVersion();
        }

        return result;
    }

    /**
     * Scans items whose lastModifiedDate is neither NULL nor empty, decrypts each, and keeps the
     * one with the largest date; rows whose decoded date is null are skipped. Example: dates 100,
     * 250, 250 and 180 give the first 250 row, since a tie does not replace the current pick. With
     * no qualifying rows, the Result holds null.
     */
    public Result<ScanState> getLastModifiedItem(CipherSpec decoder)
    {
        ScanState result = null;

        try
        {
            ensureDatabaseOpen("getLastModifiedItem");

            String query = "SELECT item.itemID AS recItemPk, item.name AS recItemName, item.createdDate AS recItemCreatedDate, item.lastModifiedDate AS recItemLastModifiedDate FROM item WHERE (item.lastModifiedDate IS NOT NULL) AND (item.lastModifiedDate <> \"\" )";

            Cursor cursor = null;
            cursor = database.rawQuery(query, null);

            if (cursor.moveToFirst())
            {
                do
                {
                    ScanState record = readItemEntry(decoder, cursor);
                    if (record.secondCounter.value == null)
                    {
                        continue;
                    }

                    if (result == null || result.secondCounter.value < record.secondCounter.value)
                    {
                        result = record;
                    }
                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (SQLException e)
        {
            return new Result<>(e);
        }
        catch (Exception e)
        {
            return new Result<>(e);
        }

        return new Result<>(result);
    }

    /**
     * Counts pin and account rows whose item name, decrypted with mode 1, equals itemName after
     * trimming; a name that fails to decrypt never matches a non-empty name. itemName must be
     * non-null, since it is trimmed before the try. An exception during the scan returns the count
     * reached so far.
     */
    public long getNumberOfItemEntries(CipherSpec decoder, String itemName)
    {
        String trimmedName = itemName.trim();
        long count = 0L;
        Cursor cursor;

        try
        {
            ensureDatabaseOpen("getNumberOfItemEntries");

            String query = "SELECT item.itemID AS recItemPk, item.name AS recItemName, item.createdDate AS recItemCreatedDate, item.lastModifiedDate AS recItemLastModifiedDate, pin.pinID AS recPk, '1' AS recType FROM item INNER JOIN pin ON (item.itemID = pin.itemID) UNION SELECT item.itemID AS recItemPk, item.name AS recItemName, item.createdDate AS recItemCreatedDate, item.lastModifiedDate AS recItemLastModifiedDate, account.accountID AS recPk, '2' AS recType FROM item INNER JOIN account ON (item.itemID = account.itemID)";

            cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst())
            {
                do
                {
                    String encodedName = cursor.getString(cursor.getColumnIndexOrThrow("recItemName"));
                    String decodedName = "";
                    try
                    {
                        // Only the name column is decrypted; no entry objects are built.
                        byte[] bytes = AppUtils.decrypt(decoder, AppUtils.getCipherParams(1, decoder), AppUtils.decodeText(encodedName));
                        decodedName = new String(bytes);
                    }
                    catch (Exception e)
                    {
                        // ignored
                    }

                    if (decodedName.equals(trimmedName))
                    {
                        count++;
                    }
                }
                while (cursor.moveToNext());
            }
        }
        catch (Exception e)
        {
            return count;
        }

        try
        {
            cursor.close();
        }
        catch (Exception e)
        {
            // Nothing to do here
        }

        return count;
    }

    /**
     * Builds list rows from the pin and account union, decrypts them with readComboEntry, and
     * sorts them by name ignoring case, using the same order-keeping insertion sort as
     * getAllPinEntries. A closed database returns an empty list.
     */
    public Result<ArrayList<SyncText>> getAllComboEntries(CipherSpec decoder)
    {
        ArrayList<SyncText> result = null;
        try
        {
            if (!isDatabaseOpen())
            {
                result = new ArrayList<>();
                return new Result<>(result);
            }

            ensureDatabaseOpen("getAllComboEntries");

            String query = "SELECT item.itemID AS recItemPk, item.name AS recItemName, item.createdDate AS recItemCreatedDate, item.lastModifiedDate AS recItemLastModifiedDate, pin.pinID AS recPk, '1' AS recType, pin.code AS recSumField1, '' AS recSumField2, '' AS recSumField3 FROM item INNER JOIN pin ON (item.itemID = pin.itemID) UNION SELECT item.itemID AS recItemPk, item.name AS recItemName, item.createdDate AS recItemCreatedDate, item.lastModifiedDate AS recItemLastModifiedDate, account.accountID AS recPk, '2' AS recType, '' AS recSumField1, account.userID AS recSumField2, account.password AS recSumField3 FROM item INNER JOIN account ON (item.itemID = account.itemID)";

            Cursor cursor = null;
            cursor = database.rawQuery(query, null);

            result = new ArrayList<>(cursor.getCount());
            if (cursor.moveToFirst())
            {
                do
                {
                    SyncText record = readComboEntry(decoder, cursor);
                    int insertPosition = result.size();
                    for (int index = 0; index < result.size(); index++)
                    {
                        int compare = record.header.value.compareToIgnoreCase(result.get(index).header.value);
                        if (compare < 0)
                        {
                            insertPosition = index;
                            break;
                        }
                    }
                    result.add(insertPosition, record);

                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (SQLException e)
        {
            return new Result<>(e);
        }
        catch (Exception e)
        {
            return new Result<>(e);
        }
        return new Result<>(result);
    }

    /**
     * Returns upgradeResult from the single version row, or -1 when the row is missing, is not
     * unique, or the query fails.
     */
    public int getVersionUpgradeResultCode()
    {
        int result = -1;

        try
        {
            ensureDatabaseOpen("getVersionUpgradeResultCode");

            String[] whereArgs = { };

            String query = "SELECT version.upgradeResult AS recVersionUpgradeResult FROM version";
            Cursor cursor = database.rawQuery(query, whereArgs);
            if (cursor.getCount() == 1 && cursor.moveToFirst())
            {
                result = cursor.getInt(cursor.getColumnIndexOrThrow("recVersionUpgradeResult"));
            }
            cursor.close();
        }
        catch (Exception e)
        {
            // Nothing to do here
        }
        return result;
    }

    /**
     * Same as getAllPinEntries for accounts, using readAccount; a closed database gives an empty
     * list.
     */
    public Result<ArrayList<SyncItem>> getAllAccounts(CipherSpec decoder)
    {
        ArrayList<SyncItem> result = null;
        try
        {
            if (!isDatabaseOpen())
            {
                result = new ArrayList<>();
                return new Result<>(result);
            }

            ensureDatabaseOpen("getAllAccountEntries");

            String query = "SELECT item.itemID AS recItemPk, item.name AS recItemName, item.createdDate AS recItemCreatedDate, item.lastModifiedDate AS recItemLastModifiedDate, account.accountID AS recPk, '2' AS recType, account.itemID AS recAccountItemFk, account.userID AS recAccountUserID, account.password AS recAccountPassword, account.domain AS recAccountDomain, account.server AS recAccountServer, account.note AS recAccountNote FROM item INNER JOIN account ON (item.itemID = account.itemID)";

            Cursor cursor = null;
            cursor = database.rawQuery(query, null);

            result = new ArrayList<>(cursor.getCount());
            if (cursor.moveToFirst())
            {
                do
                {
                    SyncItem record = readAccount(decoder, cursor);
                    int insertPosition = result.size();
                    for (int index = 0; index < result.size(); index++)
                    {
                        int compare = record.header.value.compareToIgnoreCase(result.get(index).header.value);
                        if (compare < 0)
                        {
                            insertPosition = index;
                            break;
                        }
                    }
                    result.add(insertPosition, record);

                }
                while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (SQLException e)
        {
            return new Result<>(e);
        }
        catch (Exception e)
        {
            return new Result<>(e);
        }
        return new Result<>(result);
    }

    /**
     * Looks up one account by accountID; when no single row matches, the Result's value is null.
     */
    public Result<SyncItem> getAccountEntry(CipherSpec decoder, long rowId)
    {
        String[] whereArgs = { String.valueOf(rowId) };

        SyncItem record = null;

        try
        {
            ensureDatabaseOpen("getAccountEntry");

            String query = "SELECT item.itemID AS recItemPk, item.name AS recItemName, item.createdDate AS recItemCreatedDate, item.lastModifiedDate AS recItemLastModifiedDate, account.accountID AS recPk, '2' AS recType, account.itemID AS recAccountItemFk, account.userID AS recAccountUserID, account.password AS recAccountPassword, account.domain AS recAccountDomain, account.server AS recAccountServer, account.note AS recAccountNote FROM item INNER JOIN account ON (item.itemID = account.itemID) WHERE (accountID = ? )";

            Cursor cursor = null;
            cursor = database.rawQuery(query, whereArgs);
            if (cursor.getCount() == 1 && cursor.moveToFirst())
            {
                record = readAccount(decoder, cursor);
            }
            cursor.close();
        }
        catch (SQLException e)
        {
            return new Result<>(e);
        }
        catch (Exception e)
        {
            return new Result<>(e);
        }

        return new Result<>(record);
    }

    /**
     * Live cursor over the pin join; the caller must close it. Its error tag matches the one used
     * by getAllPinEntries.
     */
    public Cursor getAllPinCursor() throws Exception
    {
        ensureDatabaseOpen("getAllPinEntries");

        String query = "SELECT item.itemID AS recItemPk, item.name AS recItemName, item.createdDate AS recItemCreatedDate, item.lastModifiedDate AS recItemLastModifiedDate, pin.pinID AS recPk, '1' AS recType, pin.itemID AS recPinItemFk, pin.code AS recPinCode, pin.note AS recPinNote FROM item INNER JOIN pin ON (item.itemID = pin.itemID)";

        Cursor cursor = null;
        cursor = database.rawQuery(query, null);

        return cursor;
    }

    /**
     * Runs the logged-in migration from oldUserDbVersion to newDbVersion inside one transaction. 1
     * to 2 only moves domains into notes; 1 to 3 or more does that and then re-encrypts; 2 to 3 or
     * more only re-encrypts; any other pair succeeds with no change. When new keys are generated,
     * the keystore is swapped in the finally block before commit. A keystore failure therefore
     * rolls back the re-encrypted rows and restores the backed-up keystore. The Result carries the
     * success flag and the last error message.
     */
    public Result<String> loggedInUpgrade(boolean passwordChanged, CipherSpec decoder, CipherConfig encoder, int oldUserDbVersion, int newDbVersion)
    {
        CipherConfig config = encoder;
        boolean success = false;
        boolean keysUpdated = false;
        boolean keyStoreOpened = true;
        boolean newKeys = false;
        // Reset so that any value other than -1 after this call comes from this run, either from
        // updateDbEncryption or from a keystore step.
        errorCode = -1;
        String errorMessage = "";

        SecretKey aesKey = null;
        SecretKey macKey = null;

        // New keys are only needed when the current key length does not match the new key family
        if (newDbVersion >= 3 && !passwordChanged)
        {
            // Example: if the current key is 16 bytes and getKeyInfo reports a key length of 32
            // for the new family, two fresh keys are generated. Equal lengths keep newKeys false,
            // and no keystore work runs later. A changed password skips this check entirely.
            int oldKeyLength = CgApplication.instance.cipherSpec.data.length;
            CipherConfig testSpec = CipherConfig.create(CipherConfig.cipherKind(newDbVersion), null, null);
            int newCipherFamily = testSpec.state;
            if (oldKeyLength != AppUtils.getKeyInfo(newCipherFamily).keyLength)
            {
                newKeys = true;
                try
                {
                    aesKey = AppUtils.generateKey(newCipherFamily);
                    macKey = AppUtils.generateKey(newCipherFamily);
                }
                catch (Exception e)
                {
                    // Key generation failure returns before any transaction begins, so nothing has
                    // been written.
                    return new Result<>("Could not create new keys: " + e.getMessage());
                }
            }
        }

        try
        {
            beginTransaction();
            ensureDatabaseOpen("loggedInUpgrade");

            if (oldUserDbVersion == 1 && newDbVersion == 2)
            {
                // The domain-to-note step rewrites account rows inside this transaction; its
                // failure leaves success false, so they roll back.
                success = isLoggedInUpgradeNeeded(decoder, encoder);

                if (!success)
                {
                    errorMessage = CgApplication.instance.getString(R.string.error_failed_db_upgrade_v1_to_v2);
                }
            }
            else if (oldUserDbVersion == 1 && newDbVersion >= 3)
            {
                success = isLoggedInUpgradeNeeded(decoder, encoder);
                if (success)
                {
                    if (!passwordChanged)
                    {
                        // With the password unchanged, the encoder is replaced by a CipherConfig
                        // of type 2 built from the two generated keys; with a changed password,
                        // the caller's encoder is used as given.
                        config = CipherConfig.create(2, aesKey.getEncoded(), macKey.getEncoded());
                    }
                    // updateDbEncryption opens its own nested transaction. Its failure sets
                    // errorCode, which the finally block below then records in the version row.
                    success = updateDbEncryption(newDbVersion, decoder, config);
                    if (!success)
                    {
                        errorMessage = CgApplication.instance.getString(R.string.error_failed_db_upgrade_v2_to_v3);
                    }
                }
                else
                {
                    errorMessage = CgApplication.instance.getString(R.string.error_failed_db_upgrade_v1_to_v2);
                }
            }
            else if (oldUserDbVersion == 2 && newDbVersion >= 3)
            {
                if (!passwordChanged)
                {
                    config = CipherConfig.create(2, aesKey.getEncoded(), macKey.getEncoded());
                }
                success = updateDbEncryption(newDbVersion, decoder, config);

                if (!success)
                {
                    errorMessage = CgApplication.instance.getString(R.string.error_failed_db_upgrade_v2_to_v3);
                }
            }
            else
            {
                success = true;
            }
        }
        catch (SQLException e)
        {
            errorMessage = e.getMessage();
        }
        catch (Exception e)
        {
            errorMessage = e.getMessage();
        }
        finally
        {
            // Keystore work runs only after a successful migration that generated new keys. The
            // old keystore is backed up and a new one is written with both keys. Both keys are
            // then loaded back and compared byte for byte with what was generated. Only a match
            // switches the application's cipherConfig and cipherSpec, so the rest of the app uses
            // the new keys only once they can be read back.
            if (success && newKeys && !passwordChanged)
            {
                KeyStoreManager keyStore = new KeyStoreManager();
                success = keyStore.backupKeyStore();

                if (success)
                {
                    // The two keys are stored using two values held on CgApplication.instance, and
                    // the same two values load them back just below.
                    success = keyStore.createKeyStore2(CgApplication.instance.googleDriveKey, CgApplication.instance.pendingText, aesKey, macKey, false);
                    if (success)
                    {
                        Result getResult1 = KeyStoreManager.loadAppKey("CGKeyStore", CgApplication.instance.googleDriveKey);
                        Result getResult2 = KeyStoreManager.loadUserKey("CGKeyStore", CgApplication.instance.pendingText);

                        success = (getResult1.success && getResult2.success);
                        if (success)
                        {
                            success = (Arrays.equals((byte[])getResult1.value, aesKey.getEncoded()) && Arrays.equals((byte[])getResult2.value, macKey.getEncoded()));
                            if (success)
                            {
                                CgApplication.instance.cipherConfig = config;
                                int encryptionFamily = CipherConfig.cipherFamily(config.type);
                                CgApplication.instance.cipherSpec = CipherSpec.create(encryptionFamily, config.data, config.thumbnail);
                            }
                            else
                            {
                                // Failed to read saved keys after saving them
                                errorCode = KEYSTORE_STATE_FAILED_GET_KEYS;
                            }
                        }
                        else
                        {
                            // Failed to retrieve saved keys
                            errorCode = KEYSTORE_STATE_FAILED_SAVE_KEYS;
                        }
                        // Set once the new keystore was written, whether or not the read-back
                        // check passed, so the rollback below replaces it with the backup.
                        keysUpdated = true;
                    }
                    else
                    {
                        // Failed to save keys to Keystore
                        errorCode = KEYSTORE_STATE_FAILED_UPDATE;
                    }
                }
                else
                {
                    // Failed to open the Keystore
                    errorCode = KEYSTORE_STATE_FAILED_CREATE;
                    keyStoreOpened = false;
                }

                // A failure after the new keystore was written deletes it and restores the backup,
                // trying the restore a second time if the first attempt returns false.
                if (!success && keysUpdated)
                {
                    keyStore.deleteKeyStore();
                    if (!keyStore.restoreKeyStore())
                    {
                        keyStore.restoreKeyStore();
                    }
                }

                // Skipped only when the backup step failed; otherwise the temporary keystore is
                // removed whether the upgrade succeeded or not.
                if (keyStoreOpened)
                {
                    keyStore.deleteTempKeyStore();
                }
            }

            // Commit comes after the keystore step, so database rows and keys change together. A
            // keystore failure sets success false, and the re-encrypted rows roll back.
            if (success)
            {
                markTransactionSuccessful();
            }

            endTransaction();

            // After rollback, the failure code is written to the version row outside any
            // transaction, so it is kept. Example: a failed key comparison sets errorCode 9, which
            // becomes upgradeResult 9. Failures that set no code, such as the domain-to-note step,
            // are not recorded, and the value read back is discarded.
            if (!success && errorCode != -1)
            {
                if (updateVersionUpgradeResult(errorCode))
                {
                    getVersionUpgradeResultCode();
                }
            }
        }

        return new Result<>(success, errorMessage);
    }

    /**
     * Performs the version 1 to 2 account change. For each account whose domain decrypts to
     * non-empty text, the domain is appended to the note, and the domain is rewritten as an
     * encrypted empty value. Old values are decrypted with oldDecoder and new ones encrypted with
     * encoder. Returns false at the first row whose update fails or on any exception, and true
     * otherwise, including when there are no accounts.
     */
    public final boolean isLoggedInUpgradeNeeded(CipherSpec oldDecoder, CipherConfig encoder)
    {
        try
        {
            ensureDatabaseOpen("logged_in_upgrade_from_v1_to_v2");

            String query = "SELECT item.itemID AS recItemPk, item.name AS recItemName, item.createdDate AS recItemCreatedDate, item.lastModifiedDate AS recItemLastModifiedDate, account.accountID AS recPk, '2' AS recType, account.itemID AS recAccountItemFk, account.userID AS recAccountUserID, account.password AS recAccountPassword, account.domain AS recAccountDomain, account.server AS recAccountServer, account.note AS recAccountNote FROM item INNER JOIN account ON (item.itemID = account.itemID)";

            Cursor cursor = null;
            cursor = database.rawQuery(query, null);
            if (cursor.moveToFirst())
            {
                do
                {
                    String decryptedDomain = "";
                    String decryptedNote = "";
                    try
                    {
                        String encryptedDomain = cursor.getString(cursor.getColumnIndexOrThrow("recAccountDomain"));

                        try
                        {
                            byte[] decodedDomain = AppUtils.decrypt(oldDecoder, AppUtils.getCipherParams(1, oldDecoder), AppUtils.decodeText(encryptedDomain));
                            decryptedDomain = new String(decodedDomain);
                        }
                        catch (Exception e)
                        {
                            // User may not have entered a Domain
                        }

                        // Rows whose domain is empty or does not decrypt are left untouched.
                        if (decryptedDomain.length() > 0)
                        {
                            // Move the domain into the note and clear the domain field
                            String encryptedNote = cursor.getString(cursor.getColumnIndexOrThrow("recAccountNote"));
                            try
                            {
                                byte[] decodedNote = AppUtils.decrypt(oldDecoder, AppUtils.getCipherParams(1, oldDecoder), AppUtils.decodeText(encryptedNote));
                                decryptedNote = new String(decodedNote);
                            }
                            catch (Exception e)
                            {
                                // User may not have entered a Note
                            }

                            // Example: note "gate code" and domain "office" become note "gate
                            // code, office"; with an empty note, the note becomes just "office".
                            String combinedNote = decryptedDomain;
                            if (decryptedNote.length() != 0)
                            {
                                combinedNote = decryptedNote + ", " + decryptedDomain;
                            }

                            ContentValues values = new ContentValues();

                            String encodedValue0 = "";
                            try
                            {
                                // The cleared domain is still encrypted, so the column holds
                                // ciphertext like every other field; if encryption throws, an
                                // empty string is stored instead.
                                encodedValue0 = AppUtils.encode(AppUtils.encrypt(encoder, AppUtils.getCipherParams(1, encoder), "".getBytes()));
                            }
                            catch (Exception e)
                            {
                                // The default value is kept and the field can be blank
                            }
                            values.put("domain", encodedValue0);

                            String encodedValue1 = "";
                            try
                            {
                                encodedValue1 = AppUtils.encode(AppUtils.encrypt(encoder, AppUtils.getCipherParams(1, encoder), combinedNote.getBytes()));
                            }
                            catch (Exception e)
                            {
                                // The default value is kept and the field can be blank
                            }
                            values.put("note", encodedValue1);
                            // recPk carries the accountID selected above and identifies the row to
                            // rewrite.
                            long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("recPk"));

                            boolean updateOk = true;
                            try
                            {
                                // Each row update runs in its own nested transaction inside the
                                // caller's; one that ends unmarked makes the enclosing transaction
                                // roll back as well.
                                beginTransaction();
                                String whereUpdate = "accountID=" + rowId;
                                int count = database.update("account", values, whereUpdate, null);
                                updateOk = count > 0;
                            }
                            catch (Exception e)
                            {
                                updateOk = false;
                            }
                            finally
                            {
                                if (updateOk)
                                {
                                    markTransactionSuccessful();
                                }
                                endTransaction();
                            }
                            // A row that was not updated fails the migration, which the
                            // caller then rolls back
                            if (!updateOk)
                            {
                                // Closed here because this return skips the close after the loop.
                                cursor.close();
                                return false;
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        return false;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        catch (Exception e)
        {
            return false;
        }

        return true;
    }

    /**
     * Reads the single info row, decoded through readInfoEntry; zero or several rows, or any
     * error, give null.
     */
    public StateHolder getInfoEntry(CipherSpec decoder)
    {
        StateHolder result = null;
        try
        {
            ensureDatabaseOpen("getInfoEntry");

            String query = "SELECT info.version1 AS recInfoVersion1, info.version2 AS recInfoVersion2, info.version3 AS recInfoVersion3 FROM info";

            Cursor cursor = null;
            String[] whereArgs = { };
            cursor = database.rawQuery(query, whereArgs);

            if (cursor.getCount() == 1 && cursor.moveToFirst())
            {
                result = readInfoEntry(decoder, cursor);
            }
            cursor.close();
        }
        catch (Exception e)
        {
            // Nothing to do here
        }
        return result;
    }

    /**
     * Adds recType in total and recPk in endTime to the item fields, the same slots that
     * readAccount and readPinEntry fill.
     */
    public final ScanState readCommonEntry(CipherSpec decoder, Cursor cursor)
    {
        ScanState result = readItemEntry(decoder, cursor);

        long nRecordType = cursor.getLong(cursor.getColumnIndexOrThrow("recType"));
        long nRecordPk = cursor.getLong(cursor.getColumnIndexOrThrow("recPk"));

        result.total = nRecordType;
        result.endTime = nRecordPk;

        return result;
    }

    /**
     * Decrypts one row from the combined pin/account query. For type 1, title is the pin code.
     * For type 2, title is the user id and summary is the password. Any field that fails to
     * decrypt becomes "".
     */
    public final SyncText readComboEntry(CipherSpec decoder, Cursor cursor)
    {
        SyncText result = new SyncText();

        String encodedValue;
        String decodedValue;

        encodedValue = cursor.getString(cursor.getColumnIndexOrThrow("recItemName"));
        decodedValue = "";
        try
        {
            byte[] bytes = AppUtils.decrypt(decoder, AppUtils.getCipherParams(1, decoder), AppUtils.decodeText(encodedValue));
            decodedValue = new String(bytes);
        }
        catch (Exception e)
        {
            decodedValue = "";
        }
        String itemName = decodedValue;

        Long createdDate = null;
        Long modifiedDate = null;
        // Date columns are read only from schema version 4; otherwise both dates stay null.
        if (getDatabaseVersion() >= 4)
        {
            encodedValue = cursor.getString(cursor.getColumnIndexOrThrow("recItemCreatedDate"));
            try
            {
                createdDate = AppUtils.decryptLong(1, decoder, encodedValue);
            }
            catch (Exception e)
            {
                createdDate = null;
            }

            encodedValue = cursor.getString(cursor.getColumnIndexOrThrow("recItemLastModifiedDate"));
            try
            {
                modifiedDate = AppUtils.decryptLong(1, decoder, encodedValue);
            }
            catch (Exception e)
            {
                modifiedDate = null;
            }
        }

        String value0 = "";
        String value1 = "";

        // recType is the literal '1' or '2' from the union. The other type's summary columns hold
        // '', so each type decrypts only its own columns.
        long nRecordType = cursor.getLong(cursor.getColumnIndexOrThrow("recType"));
        if (nRecordType == 1L)
        {
            encodedValue = cursor.getString(cursor.getColumnIndexOrThrow("recSumField1"));
            decodedValue = "";
            try
            {
                byte[] bytes = AppUtils.decrypt(decoder, AppUtils.getCipherParams(1, decoder), AppUtils.decodeText(encodedValue));
                decodedValue = new String(bytes);
            }
            catch (Exception e)
            {
                decodedValue = "";
            }
            value0 = decodedValue;
        }
        else if (nRecordType == 2L)
        {
            encodedValue = cursor.getString(cursor.getColumnIndexOrThrow("recSumField2"));
            decodedValue = "";
            try
            {
                byte[] bytes = AppUtils.decrypt(decoder, AppUtils.getCipherParams(1, decoder), AppUtils.decodeText(encodedValue));
                decodedValue = new String(bytes);
            }
            catch (Exception e)
            {
                decodedValue = "";
            }
            value0 = decodedValue;

            encodedValue = cursor.getString(cursor.getColumnIndexOrThrow("recSumField3"));
            decodedValue = "";
            try
            {
                byte[] bytes = AppUtils.decrypt(decoder, AppUtils.getCipherParams(1, decoder), AppUtils.decodeText(encodedValue));
                decodedValue = new String(bytes);
            }
            catch (Exception e)
            {
                decodedValue = "";
            }
            value1 = decodedValue;
        }

        // Only pin and account records are filled in
        if (nRecordType == 1L || nRecordType == 2L)
        {
            // startTime takes the item id and endTime the pin or account id, matching the other
            // readers.
            long rowId = cursor.getLong(cursor.getColumnIndexOrThrow("recItemPk"));
            long entryRecId = cursor.getLong(cursor.getColumnIndexOrThrow("recPk"));

            result.header.value = itemName;
            result.firstCounter.value = createdDate;
            result.secondCounter.value = modifiedDate;

            result.startTime = rowId;
            result.total = nRecordType;
            result.endTime = entryRecId;
            result.title = value0;
            result.summary = value1;
        }

        return result;
    }

    /**
     * Decodes an account row. The name uses mode 1, and the dates are read from schema version 4,
     * left null on failure. startTime gets the item id, total the recType, endTime the account id
     * and itemId the account's item foreign key. The five ranges take userID, password, domain,
     * server and note in that order, mirroring buildAccountValues.
     */
    public SyncItem readAccount(CipherSpec decoder, Cursor cursor)
    {
        SyncItem result = new SyncItem();

        String encodedValue;

        encodedValue = cursor.getString(cursor.getColumnIndexOrThrow("recItemName"));
        result.header.decode(1, decoder, encodedValue);
        if (getDatabaseVersion() >= 4)
        {
            CounterValue created = result.firstCounter;
            encodedValue = cursor.getString(cursor.getColumnIndexOrThrow("recItemCreatedDate"));
            // Cleared before decrypting so a failed decrypt leaves null rather than an earlier
            // value.
            created.value = null;
            try
            {
                created.value = AppUtils.decryptLong(1, decoder, encodedValue);
            }
            catch (Exception e)
            {
                // ignored
            }

            CounterValue modified = result.secondCounter;
            encodedValue = cursor.getString(cursor.getColumnIndexOrThrow("recItemLastModifiedDate"));
            modified.value = null;
            try
            {
                modified.value = AppUtils.decryptLong(1, decoder, encodedValue);
            }
            catch (Exception e)
            {
                // ignored
            }
        }

        result.startTime = cursor.getLong(cursor.getColumnIndexOrThrow("recItemPk"));
        result.total = cursor.getLong(cursor.getColumnIndexOrThrow("recType"));
        result.endTime = cursor.getLong(cursor.getColumnIndexOrThrow("recPk"));
        result.itemId = cursor.getLong(cursor.getColumnIndexOrThrow("recAccountItemFk"));
        result.firstRange.decode(1, decoder, cursor.getString(cursor.getColumnIndexOrThrow("recAccountUserID")));
        result.secondRange.decode(1, decoder, cursor.getString(cursor.getColumnIndexOrThrow("recAccountPassword")));
        result.thirdRange.decode(1, decoder, cursor.getString(cursor.getColumnIndexOrThrow("recAccountDomain")));
        result.fourthRange.decode(1, decoder, cursor.getString(cursor.getColumnIndexOrThrow("recAccountServer")));
        result.fifthRange.decode(1, decoder, cursor.getString(cursor.getColumnIndexOrThrow("recAccountNote")));
        return result;
    }

    /**
     * Pin counterpart of readAccount: primary holds code, secondary holds note, endTime the pin id
     * and itemId the pin's item foreign key.
     */
    public BackupState readPinEntry(CipherSpec decoder, Cursor cursor)
    {
        BackupState result = new BackupState();

        String encodedValue;

        encodedValue = cursor.getString(cursor.getColumnIndexOrThrow("recItemName"));
        result.header.decode(1, decoder, encodedValue);
        if (getDatabaseVersion() >= 4)
        {
            CounterValue created = result.firstCounter;
            encodedValue = cursor.getString(cursor.getColumnIndexOrThrow("recItemCreatedDate"));
            created.value = null;
            try
            {
                created.value = AppUtils.decryptLong(1, decoder, encodedValue);
            }
            catch (Exception e)
            {
                // ignored
            }

            CounterValue modified = result.secondCounter;
            encodedValue = cursor.getString(cursor.getColumnIndexOrThrow("recItemLastModifiedDate"));
            modified.value = null;
            try
            {
                modified.value = AppUtils.decryptLong(1, decoder, encodedValue);
            }
            catch (Exception e)
            {
                // ignored
            }
        }

        result.startTime = cursor.getLong(cursor.getColumnIndexOrThrow("recItemPk"));
        result.total = cursor.getLong(cursor.getColumnIndexOrThrow("recType"));
        result.endTime = cursor.getLong(cursor.getColumnIndexOrThrow("recPk"));
        result.itemId = cursor.getLong(cursor.getColumnIndexOrThrow("recPinItemFk"));
        result.primary.decode(1, decoder, cursor.getString(cursor.getColumnIndexOrThrow("recPinCode")));
        result.secondary.decode(1, decoder, cursor.getString(cursor.getColumnIndexOrThrow("recPinNote")));

        return result;
    }

    /**
     * first is decoded with mode 1 and second with mode 2, the same modes saveInfo encodes with;
     * the version3 column becomes mode.
     */
    public final StateHolder readInfoEntry(CipherSpec decoder, Cursor cursor)
    {
        StateHolder result = new StateHolder(0);

        ((CipherText)result.first).decode(1, decoder, cursor.getString(cursor.getColumnIndexOrThrow("recInfoVersion1")));
        ((CipherText)result.second).decode(2, decoder, cursor.getString(cursor.getColumnIndexOrThrow("recInfoVersion2")));
        result.mode = cursor.getInt(cursor.getColumnIndexOrThrow("recInfoVersion3"));

        return result;
    }

    /**
     * Version columns map onto Metrics fields: width is ksVersion, height is keyId, depth is
     * dbVersion, top is dbEncType, left is dbDecType and right is upgradeResult.
     * updateDbEncryption compares depth against its target version.
     */
    public final Metrics readVersionEntry(Cursor cursor)
    {
        Metrics result = new Metrics();

        result.width = cursor.getInt(cursor.getColumnIndexOrThrow("recVersionKsVersion"));
        result.height = cursor.getInt(cursor.getColumnIndexOrThrow("recVersionKeyId"));
        result.depth = cursor.getInt(cursor.getColumnIndexOrThrow("recVersionDbVersion"));
        result.top = cursor.getInt(cursor.getColumnIndexOrThrow("recVersionDbEncType"));
        result.left = cursor.getInt(cursor.getColumnIndexOrThrow("recVersionDbDecType"));
        result.right = cursor.getInt(cursor.getColumnIndexOrThrow("recVersionUpgradeResult"));

        return result;
    }

    /**
     * Reads only item columns, so it works on any query that selects recItemPk, recItemName and,
     * from schema version 4, the two date columns; startTime gets the item id.
     */
    public final ScanState readItemEntry(CipherSpec decoder, Cursor cursor)
    {
        ScanState result = new ScanState();

        result.header.decode(1, decoder, cursor.getString(cursor.getColumnIndexOrThrow("recItemName")));
        if (getDatabaseVersion() >= 4)
        {
            CounterValue created = result.firstCounter;
            String encodedCreated = cursor.getString(cursor.getColumnIndexOrThrow("recItemCreatedDate"));
            created.value = null;
            try
            {
                created.value = AppUtils.decryptLong(1, decoder, encodedCreated);
            }
            catch (Exception e)
            {
                // ignored
            }

            CounterValue modified = result.secondCounter;
            String encodedModified = cursor.getString(cursor.getColumnIndexOrThrow("recItemLastModifiedDate"));
            modified.value = null;
            try
            {
                modified.value = AppUtils.decryptLong(1, decoder, encodedModified);
            }
            catch (Exception e)
            {
                // ignored
            }
        }

        result.startTime = cursor.getLong(cursor.getColumnIndexOrThrow("recItemPk"));
        return result;
    }

    /**
     * Walks the given cursor from its first row and returns that same cursor, positioned on the
     * first row whose decrypted name equals findItemName exactly, case and whitespace included.
     * With no match it returns null, with the cursor moved past its last row. The caller owns the
     * cursor and must close it either way.
     */
    public Cursor findCursorByItemName(CipherSpec decoder, Cursor cursor, String findItemName)
    {
        String value;

        if (cursor.moveToFirst())
        {
            do
            {
                value = cursor.getString(cursor.getColumnIndexOrThrow("recItemName"));
                String decodedItem = "";
                try
                {
                    byte[] decoded = AppUtils.decrypt(decoder, AppUtils.getCipherParams(1, decoder), AppUtils.decodeText(value));
                    decodedItem = new String(decoded);
                }
                catch (Exception e)
                {
                    // ignored
                }
                if (decodedItem.equals(findItemName))
                {
                    return cursor;
                }
            } while (cursor.moveToNext());
        }

        return null;
    }

    /**
     * Live cursor over the account join; the caller must close it.
     */
    public Cursor getAllAccountCursor() throws Exception
    {
        ensureDatabaseOpen("getAllAccountEntries");

        String query = "SELECT item.itemID AS recItemPk, item.name AS recItemName, item.createdDate AS recItemCreatedDate, item.lastModifiedDate AS recItemLastModifiedDate, account.accountID AS recPk, '2' AS recType, account.itemID AS recAccountItemFk, account.userID AS recAccountUserID, account.password AS recAccountPassword, account.domain AS recAccountDomain, account.server AS recAccountServer, account.note AS recAccountNote FROM item INNER JOIN account ON (item.itemID = account.itemID)";

        Cursor cursor = null;
        cursor = database.rawQuery(query, null);

        return cursor;
    }
}
