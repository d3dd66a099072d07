/*
 * Reports an empty success Result to the listener; every action code, 0 or any other, leads to the
 * same onSuccess call.
 */
package app.backup;

import com.zenvaria.codeguard.AccountHolder.ResultListener;

public final class CallbackResultRunnable implements Runnable {
    public final int action;
    public final ResultListener callback;

    public CallbackResultRunnable(ResultListener callback, int action) {
        this.action = action;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                callback.onSuccess(new Result<>(true));
                return;
            default:
                callback.onSuccess(new Result<>(true));
        }
    }
}
