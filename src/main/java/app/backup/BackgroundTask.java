/*
 * Runs a subclass's doInBackground on the session's shared executor pool and posts progress to the
 * main-thread handler, but only while the task is not cancelled. execute calls onPreExecute on the
 * calling thread, submits a TaskCall for this task and keeps the Future, which isCancelled and
 * isFinished both check.
 */
package app.backup;

import com.zenvaria.codeguard.CgApplication;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

public abstract class BackgroundTask<Progress, Result>
        implements ValueConsumer
{
    public BackgroundTask()
    {
        super();
        this.cancelled = false;
        this.future = null;
        Objects.requireNonNull(CgApplication.instance);
        executor = CgApplication.sessionState.getExecutor().pool;
        mainHandler = CgApplication.sessionState.getStateHolder();
    }

    public boolean isCancelled()
    {
        // A cancelled Future counts as cancelled even when the cancelled flag was never set.
        if ( future != null && future.isCancelled() )
        {
            return true;
        }
        return cancelled;
    }

    public abstract Result doInBackground();

    public void onCancelled(Result result) {
		
	}

    public void publishProgress(Progress progress)
    {
        if (!isCancelled())
        {
            mainHandler.mainHandler.post(new TaskRunnable(this, progress, 0));
        }
    }

	public void onProgressUpdate(Progress progress) {
		
	}

	@SuppressWarnings("unchecked")
	@Override
	public void accept(Object progress) {
		onProgressUpdate((Progress) progress);
	}
	
	public abstract void onPostExecute(Result result);

	public void onPreExecute() {
		
	}
	
	public Future<Result> execute() {
        // Returns null without calling onPreExecute when the last submitted run is done or the
        // task is cancelled, so a finished task is not run again.
        if ( isFinished() || isCancelled() )
        {
            return null;
        }
        onPreExecute();
		this.future = executor.submit(new TaskCall(this));
		return future;
	}

	public boolean isFinished() {
		return future != null && future.isDone();
	}

	public final ExecutorService executor;
    public final MainThreadHolder mainHandler;
    public Future<Result> future;
	public boolean cancelled;
}
