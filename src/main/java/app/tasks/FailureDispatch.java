/*
 * Runnable that passes the task's exception to the owner's failure callback, rechecking under the
 * owner's lock that a listener is still set; it expects the task's exception to be non-null.
 */
package app.tasks;

import app.common.Preconditions;

final class FailureDispatch implements Runnable {
    final FailureListenerImpl owner;
    final Task task;

    FailureDispatch(FailureListenerImpl failureListenerImpl, Task task) {
        this.owner = failureListenerImpl;
        this.task = task;
    }

    public final void run() {
        synchronized (this.owner.lock) {
            if (this.owner.listener != null) {
                this.owner.listener.onFailure((Exception) Preconditions.checkNotNull(this.task.getException()));
            }
        }
    }
}
