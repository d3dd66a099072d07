package app.backup;

import auth.AuthResult;

import com.zenvaria.codeguard.AccountAuth.ResultListener;

/**
 * Posts a result to the listener: action 0 turns the payload's error message into a failed result,
 * any other action wraps the payload as an AuthResult.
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
                // The payload must be a KeyResult here, otherwise the cast throws.
                KeyResult keyResult = (KeyResult) payload;
                callback.onComplete(
                        new KeyResult<>(false, keyResult.getErrorMessage()));
                return;
            default:
                callback.onComplete(
                        new KeyResult<>((AuthResult) payload));
        }
    }
}
