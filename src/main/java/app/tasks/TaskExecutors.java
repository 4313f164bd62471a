/*
 * Shared executors: one posts work to the main thread, the other runs it inline on the caller.
 */
package app.tasks;

import java.util.concurrent.Executor;

public abstract class TaskExecutors {
    public static final Executor mainThreadExecutor = new MainThreadExecutor();
    static final Executor directExecutor = new DirectExecutor();
}
