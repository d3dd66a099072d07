/*
 * Runs one of two deferred calls chosen by variant. 0 passes value10 to value1 as a ValueConsumer.
 * Any other value wraps value10, cast to Exception, in a Result and sends it to value1's onError
 * as an AccountHolder.ResultListener.
 */
package app.backup;

import com.zenvaria.codeguard.AccountHolder;

public final class TaskRunnable implements Runnable {
    public final int variant;
    public final Object value1;
    public final Object value10;

    public TaskRunnable(Object value1, Object value10, int variant) {
        this.variant = variant;
        this.value1 = value1;
        this.value10 = value10;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 0:
                ((ValueConsumer) this.value1).accept(this.value10);
                return;
            default:
                {
                    AccountHolder.ResultListener callback = (AccountHolder.ResultListener) this.value1;
                    Exception e = (Exception) this.value10;
                    callback.onError(new Result<>(e));
                    return;
                }
        }
    }
}
