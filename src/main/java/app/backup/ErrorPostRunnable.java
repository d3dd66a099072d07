package app.backup;

import com.zenvaria.codeguard.AccountHolder;

/**
 * Posts a Graph outcome to the listener: variant 1 reports the exception as a failed Result, any
 * other variant passes the value on as the success result.
 */
public final class ErrorPostRunnable implements Runnable {
    public final int variant;
    public final AccountHolder.ResultListener listener;
    public final Object value;

    public ErrorPostRunnable(AccountHolder.ResultListener listener, Object value, int variant) {
        this.variant = variant;
        this.listener = listener;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 1:
                // Variant 1 needs value to be an Exception, or the cast throws.
                listener.onError(new Result((Exception) value));
                return;
            default:
                // Any other variant passes value on unchanged, null included.
                listener.onSuccess(value);
        }
    }
}
