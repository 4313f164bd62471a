package app.map;

/**
 * Posted to the main-looper handler, so it runs on the main thread.
 */
public final class CallbackPostRunnable implements Runnable {
    public final Object result;

    public CallbackPostRunnable(BackgroundExecutor.ResultCallback callback, Object result) {
        this.result = result;
    }

    @Override
    public final void run() {
        BackgroundExecutor.deliver(null, this.result);
    }
}
