/*
 * Static helpers for tasks: await blocks a background thread until a task finishes and then
 * returns or throws its outcome, while forResult and forException build tasks that are already
 * complete.
 */
package app.tasks;

import app.common.Preconditions;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;

public abstract class Tasks {
    public static Object await(Task task) throws InterruptedException, ExecutionException {
        Preconditions.checkBackgroundThread();
        Preconditions.checkNotOnMainThread();
        Preconditions.checkNotNull(task, "Task must not be null");
        // A task that has already finished returns at once, without registering any listeners.
        if (task.isComplete()) {
            return getResultNow(task);
        }
        CountDownListener listener = new CountDownListener();
        // The latch has a count of one, so whichever outcome arrives first releases the wait.
        attachListeners(task, listener);
        listener.awaitLatch();
        return getResultNow(task);
    }

    public static Task forException(Exception exception) {
        TaskImpl task = new TaskImpl();
        task.setException(exception);
        return task;
    }

    public static Task forResult(Object result) {
        TaskImpl task = new TaskImpl();
        task.setResult(result);
        return task;
    }

    /**
     * Turns the outcome into a return or a throw: success returns the result, cancellation throws
     * CancellationException, and anything else wraps the task's exception in an
     * ExecutionException.
     */
    private static Object getResultNow(Task task) throws ExecutionException {
        if (task.isSuccessful()) {
            return task.getResult();
        } else if (task.isCanceled()) {
            throw new CancellationException("Task is already canceled");
        } else {
            throw new ExecutionException(task.getException());
        }
    }

    private static void attachListeners(Task task, TaskListener listener) {
        // The direct executor counts the latch down on whatever thread completes the task, so the
        // release does not wait on any other thread's queue.
        Executor executor = TaskExecutors.directExecutor;
        task.addOnSuccessListenerWithExecutor(executor, (OnSuccessListenerWithExecutor) listener);
        task.addOnFailureListener(executor, (OnFailureListener) listener);
        task.addOnCanceledListener(executor, (OnCanceledListener) listener);
    }
}
