/*
 * Undoes the link between a back dispatcher and one callback when it is cancelled: the callback
 * leaves the dispatcher's list, and the callback no longer holds this handle.
 */
package unnamed;

import androidx.activity.OnBackPressedDispatcher;

/** Removes one callback from a back dispatcher. */
public final class CallbackCancellable {
    private final OnBackPressedDispatcher dispatcher;
    private final BackCallback callback;

    public CallbackCancellable(OnBackPressedDispatcher dispatcher, BackCallback callback) {
        this.dispatcher = dispatcher;
        this.callback = callback;
    }

    public void cancel() {
        dispatcher.onBackPressedCallbacks.remove(callback);
        callback.cancellables.remove(this);
        callback.enabledChanged = null;
        // This runs after the removal, so the recount no longer sees the callback, and the
        // platform callback is unregistered once no enabled callback remains.
        dispatcher.updateEnabledCallbacks();
    }
}
