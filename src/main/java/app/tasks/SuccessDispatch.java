/*
 * Runnable that passes the task object itself, not its result, to the owner's success callback,
 * rechecking under the owner's lock that a listener is still set.
 */
package app.tasks;

final class SuccessDispatch implements Runnable {
    final SuccessListenerImpl owner;
    final Task task;

    SuccessDispatch(SuccessListenerImpl successListenerImpl, Task task) {
        this.owner = successListenerImpl;
        this.task = task;
    }

    public final void run() {
        synchronized (this.owner.lock) {
            if (this.owner.listener != null) {
                this.owner.listener.onSuccess(this.task);
            }
        }
    }
}
