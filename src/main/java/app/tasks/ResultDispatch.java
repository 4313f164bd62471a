/*
 * Runnable that passes the task's result value to the owner's success callback, rechecking under
 * the owner's lock that a listener is still set.
 */
package app.tasks;

final class ResultDispatch implements Runnable {
    final ResultListenerImpl owner;
    final Task task;

    ResultDispatch(ResultListenerImpl resultListenerImpl, Task task) {
        this.owner = resultListenerImpl;
        this.task = task;
    }

    public final void run() {
        synchronized (this.owner.lock) {
            if (this.owner.listener != null) {
                this.owner.listener.onSuccess(this.task.getResult());
            }
        }
    }
}
