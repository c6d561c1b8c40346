package unnamed;

import androidx.activity.b;

/** Removes one callback from a back dispatcher. */
public final class CallbackCancellable {
    private final b dispatcher;
    private final BackCallback callback;

    public CallbackCancellable(b dispatcher, BackCallback callback) {
        this.dispatcher = dispatcher;
        this.callback = callback;
    }

    public void cancel() {
        dispatcher.b.remove(callback);
        callback.cancellables.remove(this);
        callback.enabledChanged = null;
        dispatcher.e();
    }
}
