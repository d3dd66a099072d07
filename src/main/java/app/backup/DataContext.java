/*
 * Pairs an Android Context with a Drive service client so that background tasks can share both.
 */
package app.backup;

import android.content.Context;

import com.google.api.services.drive.Drive;

public class DataContext {
    public DataContext(Context ctx, Drive serializer) {
        context = ctx;
        database = serializer;
    }

    public final Context context;

    public final Drive database;

}
