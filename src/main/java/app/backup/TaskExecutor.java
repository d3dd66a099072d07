/*
 * Wraps a fixed-size thread pool whose thread count is set at construction.
 */
package app.backup;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
    public ExecutorService pool;
    public TaskExecutor(int threads) {
        pool = Executors.newFixedThreadPool(threads);
    }
}
