/*
 * Executor that posts each runnable to a handler created on the main looper, so the work runs on
 * the main thread rather than on the caller's.
 */
package app.tasks;

import android.os.Handler;
import android.os.Looper;

import app.internal.LooperHandler;

import java.util.concurrent.Executor;

final class MainThreadExecutor implements Executor {
    private final Handler handler = new LooperHandler(Looper.getMainLooper());

    public MainThreadExecutor() {
    }

    @Override
    public final void execute(Runnable runnable) {
        handler.post(runnable);
    }
}
