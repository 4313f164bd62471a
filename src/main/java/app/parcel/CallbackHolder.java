package app.parcel;

abstract class CallbackHolder extends ResultCallback {
    private r1.c_2 callback;

    public CallbackHolder(r1.c_2 resultCallback) {
        this.callback = resultCallback;
    }

    // Hands the result to the callback once, then drops it
    public final void deliver(Object result) {
        r1.c_2 callback = this.callback;
        if (callback != null) {
            callback.a(result);
            // This is cleared only after the call returns. If the callback throws, a later deliver
            // calls it again.
            this.callback = null;
        }
    }
}
