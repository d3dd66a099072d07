package app.backup;

import android.content.Context;

import service.BackupSerializer;

/**
 * Pairs an Android context with the serializer used for backup requests.
 */
public class DataContext {
    public DataContext(Context ctx, BackupSerializer serializer) {
        context = ctx;
        database = serializer;
    }

    public final Context context;

    public final BackupSerializer database;

}
