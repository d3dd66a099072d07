package app.backup;

import com.zenvaria.codeguard.AccountHolder.ResultListener;

/**
 * Posts a result to the listener: action 0 turns the payload's error message into a failed result,
 * any other action passes the payload on as the success result.
 */
public final class ResultPostRunnable implements Runnable {
    public final int action;
    public final ResultListener callback;
    public final Object payload;

    public ResultPostRunnable(ResultListener callback, Object payload, int action) {
        this.action = action;
        this.callback = callback;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                // The payload must be a Result here, otherwise the cast throws.
                Result errorResult = (Result) payload;
                callback.onError(
                        new Result<>(false, errorResult.getErrorMessage()));
                return;
            default:
                callback.onSuccess(payload);
        }
    }
}
