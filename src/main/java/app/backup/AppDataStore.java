/*
 * Holds shared backup state: the entry database, a task executor and a main-thread holder that are
 * both created lazily, and a set of public status flags that other code sets and reads directly.
 * The executor is built on the first getExecutor call and dropped by shutdownExecutor, after which
 * the next getExecutor call builds a new one.
 */
package app.backup;

import android.app.Application;

import java.util.concurrent.ExecutorService;

public class AppDataStore {

    public final EntryDatabase database;

    public TaskExecutor executorHolder;

    public MainThreadHolder stateHolder;

    public boolean ready;

	public boolean paused;

    public boolean syncEnabled;

    public boolean offline;

    public boolean retryPending;

    public boolean logoffPending;
    public boolean verified;
    public boolean uploading;
    public boolean downloading;
    public boolean merging;
    public AppDataStore(Application app) {
		// One database object is created per store, under the file name CodeGuard.db.
		database = new EntryDatabase(app, "CodeGuard.db");
	}

	public final boolean isReady() {
		return ready;
	}

	public final EntryDatabase getDatabase() {
		return database;
	}

	public final TaskExecutor getExecutor() {
		// The executor is built with 4 on first use and reused until shutdownExecutor clears it.
		if (executorHolder == null) {
			executorHolder = new TaskExecutor(4);
		}
		return executorHolder;
	}

	public final MainThreadHolder getStateHolder() {
		if (stateHolder == null) {
			stateHolder = new MainThreadHolder();
		}
		return stateHolder;
	}

	public final boolean isPaused() {
		return paused;
	}

	public final boolean isSyncEnabled() {
		return syncEnabled;
	}

	public final void setPaused(boolean value) {
		paused = value;
	}

	public final void setSyncEnabled(boolean value) {
		syncEnabled = value;
	}

	public final void setOffline(boolean value) {
		offline = value;
	}

	public final void setRetryPending(boolean value) {
		retryPending = value;
	}

	/**
	 * True while any upload, merge or download is in progress; the remaining flags are not
	 * considered.
	 */
	public final boolean hasPendingWork() {
		return uploading || merging || downloading;
	}

	/**
	 * shutdown lets queued tasks finish but accepts no new ones; clearing the field makes the next
	 * getExecutor build a fresh executor.
	 */
	public final void shutdownExecutor() {
		if (executorHolder != null) {
			ExecutorService svc = executorHolder.pool;
			if (svc != null) {
				svc.shutdown();
			}
		}
		executorHolder = null;
	}
}
