/*
 * Runs Callable tasks one at a time, in submit order, on a single worker thread, and hands each
 * result to its callback on the main thread. The chain is submit, then AsyncCallbackRunnable, then
 * runTask, which posts a CallbackPostRunnable that calls deliver.
 */
package app.map;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class BackgroundExecutor {
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface ResultCallback {
        void onResult(Object result);
    }

    public void submit(Callable task, ResultCallback callback) {
        executor.execute(new AsyncCallbackRunnable(this, task, callback));
    }

    public static void runTask(BackgroundExecutor executor, Callable task, ResultCallback callback) {
        final Object result;
        try {
            result = task.call();
        } catch (Exception e) {
            // A failing task ends with this exception on the worker thread, and its callback is
            // never called.
            throw new RuntimeException(e);
        }

        // A null callback just drops the result.
        if (callback != null) {
            executor.mainHandler.post(new CallbackPostRunnable(callback, result));
        }
    }

    public static void deliver(ResultCallback callback, Object result) {
        callback.onResult(result);
    }
}
