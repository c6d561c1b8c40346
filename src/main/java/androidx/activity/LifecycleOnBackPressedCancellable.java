package androidx.activity;

import unnamed.BackCallback;
import unnamed.CallbackCancellable;
import unnamed.LifecycleBase;
import unnamed.LifecycleState;

/**
 * Keeps a callback in a back dispatcher while its lifecycle is started, and drops it for good
 * when the lifecycle is destroyed.
 */
public final class LifecycleOnBackPressedCancellable implements LifecycleBase.Observer {
    private final OnBackPressedDispatcher dispatcher;
    private final LifecycleBase lifecycle;
    private final BackCallback callback;
    /** The callback's registration while started. */
    private CallbackCancellable current;

    public LifecycleOnBackPressedCancellable(OnBackPressedDispatcher dispatcher, LifecycleBase lifecycle, BackCallback callback) {
        this.dispatcher = dispatcher;
        this.lifecycle = lifecycle;
        this.callback = callback;
        lifecycle.addObserver(this);
    }

    @Override
    public void onStateChanged(LifecycleState from, LifecycleState to) {
        if (to == LifecycleState.STARTED && from == LifecycleState.CREATED) {
            current = dispatcher.addCancellableCallback(callback);
        } else if (to == LifecycleState.CREATED && from == LifecycleState.STARTED) {
            if (current != null) {
                current.cancel();
            }
        } else if (to == LifecycleState.DESTROYED) {
            cancel();
        }
    }

    public void cancel() {
        lifecycle.removeObserver(this);
        callback.cancellables.remove(this);
        if (current != null) {
            current.cancel();
            current = null;
        }
    }
}
