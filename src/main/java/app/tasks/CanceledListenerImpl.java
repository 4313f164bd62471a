/*
 * Adapts a cancel callback to task completion: for a canceled task it schedules a CanceledDispatch
 * on the chosen executor, which calls the listener later.
 */
package app.tasks;

import java.util.concurrent.Executor;

final class CanceledListenerImpl implements CompletionListener {

    /**
     * Guards listener; the dispatch runnable takes this same lock before calling it.
     */
    final Object lock = new Object();

    final Executor executor;
    OnCanceledListener listener;

    public CanceledListenerImpl(Executor executor, OnCanceledListener listener) {
        this.executor = executor;
        this.listener = listener;
    }

    @Override
    public final void onComplete(Task task) {
        if (task.isCanceled()) {
            synchronized (this.lock) {
                if (this.listener == null) {
                    return;
                }
            }
            executor.execute(new CanceledDispatch(this));
        }
    }
}
