/*
 * Bridges a finished task to a continuation: on completion it schedules a ContinuationRunnable on
 * the executor, which runs the continuation and completes the source task with its outcome.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class ContinuationListener implements CompletionListener {
    final Executor executor;
    final OnCompleteListener continuation;
    final TaskImpl source;

    public ContinuationListener(Executor executor, OnCompleteListener continuation, TaskImpl source) {
        this.executor = executor;
        this.continuation = continuation;
        this.source = source;
    }

    @Override
    public final void onComplete(Task task) {
        executor.execute(new ContinuationRunnable(this, task));
    }
}
