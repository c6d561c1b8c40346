/*
 * Listens to a lifecycle from construction onward. On each start it registers the callback with
 * the dispatcher, and on stop it cancels that registration. On destroy, cancel() detaches this
 * observer, removes this object from the callback's cancellables list, and cancels any live
 * registration.
 */
package androidx.activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import unnamed.BackCallback;
import unnamed.CallbackCancellable;

/**
 * Keeps a callback in a back dispatcher while its lifecycle is started, and drops it for good
 * when the lifecycle is destroyed.
 */
public final class LifecycleOnBackPressedCancellable implements LifecycleEventObserver {
    private final OnBackPressedDispatcher dispatcher;
    private final Lifecycle lifecycle;
    private final BackCallback callback;
    /** The callback's registration while started. */
    private CallbackCancellable current;

    public LifecycleOnBackPressedCancellable(OnBackPressedDispatcher dispatcher, Lifecycle lifecycle, BackCallback callback) {
        this.dispatcher = dispatcher;
        this.lifecycle = lifecycle;
        this.callback = callback;
        // This is done last, after every field is set, because adding an observer can immediately
        // deliver catch-up events to onStateChanged.
        lifecycle.addObserver(this);
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            // Each start makes a fresh registration at the newest end of the dispatcher's list, so
            // this callback takes priority over older ones.
            current = dispatcher.addCancellableCallback(callback);
        } else if (event == Lifecycle.Event.ON_STOP) {
            if (current != null) {
                current.cancel();
            }
        } else if (event == Lifecycle.Event.ON_DESTROY) {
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
