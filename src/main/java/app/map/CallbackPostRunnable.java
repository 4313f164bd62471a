/*
 * Posted to the main-thread Handler by BackgroundExecutor.runTask. run passes the stored result to
 * the callback through BackgroundExecutor.deliver, so onResult runs on the main thread.
 */
package app.map;

public final class CallbackPostRunnable implements Runnable {
    public final BackgroundExecutor.ResultCallback callback;
    public final Object result;

    public CallbackPostRunnable(BackgroundExecutor.ResultCallback callback, Object result) {
        this.callback = callback;
        this.result = result;
    }

    @Override
    public final void run() {
        BackgroundExecutor.deliver(this.callback, this.result);
    }
}
