/*
 * Runnable, handed to an executor, that calls the owner's cancel callback, rechecking under the
 * owner's lock that the listener is still set.
 */
package app.tasks;

final class CanceledDispatch implements Runnable {
    final CanceledListenerImpl owner;

    CanceledDispatch(CanceledListenerImpl canceledListenerImpl) {
        this.owner = canceledListenerImpl;
    }

    public final void run() {
        synchronized (this.owner.lock) {
            if (this.owner.listener != null) {
                this.owner.listener.onCanceled();
            }
        }
    }
}
