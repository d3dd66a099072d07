package app.backup;

import java.util.concurrent.Callable;

/**
 * A callable that executes a {@link BackgroundTask} and reports its result on the UI thread.
 */
public final class TaskCall implements Callable {

    /**
     * The task to execute.
     */
    public final BackgroundTask task;

    @SuppressWarnings("javadoc")
    public TaskCall(BackgroundTask task) {
        this.task = task;
    }

    @Override
    public Object call() {
        // Run the task
        BackgroundTask currentTask = this.task;
        // Runs on the calling worker thread; the result is computed even if the task was cancelled
        // while it ran.
        Object result = currentTask.doInBackground();
        // Deliver the result: directly if cancelled, otherwise through the main handler
        if (currentTask.isCancelled()) {
            // Cancelled tasks get onCancelled on this worker thread and never reach onPostExecute.
            currentTask.onCancelled(result);
        } else {
            MainThreadHolder mainThread = currentTask.mainHandler;
            // Kind 0 makes the posted MainThreadTask call onPostExecute with this result on the
            // main thread.
            MainThreadTask mainTask = new MainThreadTask(currentTask, result, 0);
            mainThread.mainHandler.post(mainTask);
        }
        return result;
    }
}
