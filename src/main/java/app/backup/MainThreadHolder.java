/*
 * Holds one Handler bound to the main looper, used to post work to the main thread from any
 * thread.
 */
package app.backup;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHolder {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
}
