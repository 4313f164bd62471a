/*
 * Adapts a success callback to task completion: while a listener is set, completion schedules a
 * SuccessDispatch on the chosen executor, which hands over the whole task.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class SuccessListenerImpl implements CompletionListener {
    final Object lock = new Object();
    final Executor executor;

    OnSuccessListener listener;

    public SuccessListenerImpl(Executor executor, OnSuccessListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task task) {
        // The null check under the lock avoids scheduling work that would find no listener.
        synchronized (this.lock) {
            if (listener == null) {
                return;
            }
        }
        executor.execute(new SuccessDispatch(this, task));
    }
}
