package com.zenvaria.codeguard;

/**
 * Opens, closes and checks the session database CodeGuard.db.
 */
public final class DbSession {
    private DbSession() {
    }

    public static boolean open() {
        return CgApplication.instance.getDatabase().openWritableDatabase();
    }

    public static void close() {
        CgApplication.instance.getDatabase().closeDatabase();
    }

    /** Whether the database file exists; unlike EntryDatabase.databaseFileExists, it does not open it. */
    public static boolean exists() {
        // Looks the file up by name in the app's database folder without opening it, so a missing
        // file just gives false.
        return CgApplication.getAppContext().getDatabasePath(CgApplication.instance.getDatabase().databaseName).exists();
    }
}
