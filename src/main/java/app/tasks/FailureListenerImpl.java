/*
 * Adapts a failure callback to task completion, scheduling a FailureDispatch on the chosen
 * executor for a task that finished neither successfully nor by cancellation.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class FailureListenerImpl implements CompletionListener {

    final Object lock = new Object();
    final Executor executor;

    OnFailureListener listener;

    public FailureListenerImpl(Executor executor, OnFailureListener onFailureListener) {
        this.executor = executor;
        this.listener = onFailureListener;
    }

    @Override
    public final void onComplete(Task task) {
        // Any task that is neither successful nor canceled is treated as failed.
        if (!task.isSuccessful() && !task.isCanceled()) {
            // With no listener set, nothing is scheduled.
            synchronized (this.lock) {
                if (listener == null) {
                    return;
                }
            }
            executor.execute(new FailureDispatch(this, task));
        }
    }
}
