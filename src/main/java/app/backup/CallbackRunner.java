/*
 * Runnable that hands a stored MSAL authentication result to a listener's onSuccess, wrapped in a
 * Result, on whichever thread runs it.
 */
package app.backup;

import com.microsoft.identity.client.IAuthenticationResult;
import com.zenvaria.codeguard.AccountHolder.ResultListener;

public final class CallbackRunner implements Runnable {
    public final ResultListener callback;
    public final IAuthenticationResult value;


    public final int kind;

    public CallbackRunner(ResultListener callback, IAuthenticationResult authResult, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.value = authResult;
    }

    @Override
    public final void run() {
        switch(kind) {
            case 0: {
                ResultListener callback = this.callback;
                // A new Result is made on each run, so running the same runner twice calls the
                // listener twice.
                callback.onSuccess(new Result<>(value));
                return;
            }
            default: {
                ResultListener callback = this.callback;
                callback.onSuccess(new Result<>(value));
                return;
            }
        }
    }
}
