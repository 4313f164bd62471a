/*
 * Runnable that BackgroundExecutor.submit queues on its worker thread. run only forwards the
 * stored executor, task and callback to BackgroundExecutor.runTask, which calls the task and posts
 * the result back.
 */
package app.map;

import java.util.concurrent.Callable;

public final class AsyncCallbackRunnable implements Runnable {
    public final BackgroundExecutor executor;
    public final Callable task;
    public final BackgroundExecutor.ResultCallback resultCallback;

    public AsyncCallbackRunnable(BackgroundExecutor executor, Callable task, BackgroundExecutor.ResultCallback resultCallback) {

        this.executor = executor;
        this.task = task;
        this.resultCallback = resultCallback;
    }

    @Override
    public final void run() {
        BackgroundExecutor.runTask(this.executor, this.task, this.resultCallback);
    }
}
