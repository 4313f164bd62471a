/*
 * Runs a continuation for a finished task and copies its outcome into the listener's source task.
 */
package app.tasks;

final class ContinuationRunnable implements Runnable {
    final ContinuationListener listener;
    final Task task;

    ContinuationRunnable(ContinuationListener continuationListener, Task task) {
        this.listener = continuationListener;
        this.task = task;
    }

    public final void run() {
        // Cancellation skips the continuation and is passed on as cancellation of the source.
        if (this.task.isCanceled()) {
            listener.source.cancel();
            return;
        }

        Object result;
        try {
            result = listener.continuation.then(task);
        } catch (RuntimeExecutionException e) {
            if (e.getCause() instanceof Exception) {
                listener.source.setException((Exception) e.getCause());
            } else {
                listener.source.setException(e);
            }
            return;
        } catch (Exception e2) {
            listener.source.setException(e2);
            return;
        }
        listener.source.setResult(result);
    }
}
