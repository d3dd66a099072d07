package app.backup;

import com.zenvaria.codeguard.AuthTask.ResultListener;

import auth.AuthResult;

/**
 * Delivers an auth result to a listener as a Runnable, so the caller chooses the thread it runs
 * on.
 */
public final class CallbackRunner implements Runnable {
    public final ResultListener callback;
    public final AuthResult value;


    public final int kind;

    public CallbackRunner(ResultListener callback, AuthResult authResult, int kind) {
        this.kind = kind;
        this.callback = callback;
        this.value = authResult;
    }

    @Override
    public final void run() {
        // Both branches do the same thing, so kind does not change the result.
        switch(kind) {
            case 0: {
                ResultListener callback = this.callback;
                AuthResult value = this.value;
                callback.onResult(new Result<>(value));
                return;
            }
            default: {
                ResultListener callback = this.callback;
                AuthResult value = this.value;
                callback.onResult(new Result<>(value));
                return;
            }
        }
    }
}
