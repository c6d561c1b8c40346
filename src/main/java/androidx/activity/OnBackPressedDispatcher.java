/*
 * Routes back presses to the newest enabled BackCallback, or to a fallback Runnable when none is
 * enabled. Callbacks join the onBackPressedCallbacks deque through addCancellableCallback, and
 * each registration recomputes hasEnabledCallbacks through updateEnabledCallbacks, pointing the
 * callback's enabledChanged at that same method. On API 33 and up, a change in hasEnabledCallbacks
 * registers or unregisters the platform OnBackInvokedCallback with invokedDispatcher, so it stays
 * registered only while some callback is enabled. onBackPressed prefers inProgressCallback over a
 * fresh search and clears it on every call.
 */
package androidx.activity;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.Iterator;
import java.util.ListIterator;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import kotlin.collections.ArrayDeque;

import unnamed.BackAction;
import unnamed.BackCallback;
import unnamed.BackEventAction;
import unnamed.BackInvokedApi33;
import unnamed.BackInvokedApi34;
import unnamed.CallbackCancellable;
import unnamed.MethodRef;

public final class OnBackPressedDispatcher {
    /** Runs when no enabled callback handles the back press. */
    public final Runnable fallbackOnBackPressed;
    /** Whether any registered callback is enabled. */
    public boolean hasEnabledCallbacks;
    /** Registered callbacks, newest last. */
    public final ArrayDeque<BackCallback> onBackPressedCallbacks;
    /**
     * Platform dispatcher that onBackInvokedCallback is registered with; while it is null,
     * updateBackInvokedCallbackState does nothing.
     */
    public OnBackInvokedDispatcher invokedDispatcher;
    public OnBackInvokedCallback onBackInvokedCallback;
    /** Whether {@link #onBackInvokedCallback} is registered with {@link #invokedDispatcher}. */
    public boolean backInvokedCallbackRegistered;
    /** Callback picked for the back gesture in progress. */
    public BackCallback inProgressCallback;

    public OnBackPressedDispatcher(Runnable r) {
        this.fallbackOnBackPressed = r;
        this.onBackPressedCallbacks = new ArrayDeque<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 34 and up get a callback built from four actions; API 33 gets one with a single
            // action. Below 33 no platform callback exists, so onBackInvokedCallback stays null.
            this.onBackInvokedCallback = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? BackInvokedApi34.INSTANCE.createCallback(new BackEventAction(this, 0), new BackEventAction(this, 1), new BackAction(this, 0), new BackAction(this, 1)) : BackInvokedApi33.INSTANCE.createCallback(new BackAction(this, 2));
        }
    }

    /**
     * Does nothing for a lifecycle already DESTROYED. Otherwise the callback is wrapped in a
     * LifecycleOnBackPressedCancellable, and it is not appended to onBackPressedCallbacks here.
     */
    public final void addCallback(LifecycleOwner owner, BackCallback onBackPressedCallback) {
        Lifecycle lifecycle = owner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        LifecycleOnBackPressedCancellable cancellable = new LifecycleOnBackPressedCancellable(this, lifecycle, onBackPressedCallback);
        onBackPressedCallback.cancellables.add(cancellable);
        updateEnabledCallbacks();
        // Set after the recount, so enabledChanged points at updateEnabledCallbacks for later
        // changes to this callback.
        onBackPressedCallback.enabledChanged = new MethodRef(0, this, OnBackPressedDispatcher.class, "updateEnabledCallbacks", "updateEnabledCallbacks()V", 0, 0, 0);
    }

    public final CallbackCancellable addCancellableCallback(BackCallback onBackPressedCallback) {
        // Appended last, so it takes priority over every earlier callback in onBackPressed().
        this.onBackPressedCallbacks.addLast(onBackPressedCallback);
        // The returned cancellable is also kept in the callback's cancellables list, so both the
        // caller and the callback hold it.
        CallbackCancellable cancellable = new CallbackCancellable(this, onBackPressedCallback);
        onBackPressedCallback.cancellables.add(cancellable);
        updateEnabledCallbacks();
        onBackPressedCallback.enabledChanged = new MethodRef(0, this, OnBackPressedDispatcher.class, "updateEnabledCallbacks", "updateEnabledCallbacks()V", 0, 0, 1);
        return cancellable;
    }

    /**
     * A gesture's chosen inProgressCallback is used as-is, without checking enabled; otherwise the
     * deque is searched from its end. Example: callbacks [A enabled, B disabled, C enabled] picks
     * C; if all are disabled, fallbackOnBackPressed runs.
     */
    public final void onBackPressed() {
        Object previous;
        BackCallback callback = this.inProgressCallback;
        if (callback == null) {
            ArrayDeque<BackCallback> callbacks = this.onBackPressedCallbacks;
            ListIterator listIterator = callbacks.listIterator(callbacks.getSize());
            // Newest enabled callback wins.
            while (true) {
                if (listIterator.hasPrevious()) {
                    previous = listIterator.previous();
                    if (((BackCallback) previous).enabled) {
                        break;
                    }
                } else {
                    previous = null;
                    break;
                }
            }
            callback = (BackCallback) previous;
        }
        // Cleared before the handler runs, so the next press or gesture picks its callback afresh.
        this.inProgressCallback = null;
        if (callback != null) {
            callback.handleBack();
        } else {
            this.fallbackOnBackPressed.run();
        }
    }

    /**
     * Registers or unregisters only when the state changes; backInvokedCallbackRegistered prevents
     * double registration. Does nothing without a dispatcher or platform callback.
     */
    public final void updateBackInvokedCallbackState(boolean shouldBeRegistered) {
        OnBackInvokedDispatcher onBackInvokedDispatcher = this.invokedDispatcher;
        if (onBackInvokedDispatcher != null && this.onBackInvokedCallback != null) {
            BackInvokedApi33 api = BackInvokedApi33.INSTANCE;
            // The four cases: true with nothing registered registers; true while registered and
            // false while unregistered both return at the inner check; only false while registered
            // unregisters.
            if (shouldBeRegistered && !this.backInvokedCallbackRegistered) {
                api.register(onBackInvokedDispatcher, OnBackInvokedDispatcher.PRIORITY_DEFAULT, this.onBackInvokedCallback);
                this.backInvokedCallbackRegistered = true;
            } else {
                if (shouldBeRegistered || !this.backInvokedCallbackRegistered) {
                    return;
                }
                api.unregister(onBackInvokedDispatcher, this.onBackInvokedCallback);
                this.backInvokedCallbackRegistered = false;
            }
        }
    }

    /** Keeps the back-invoked callback registered only while some callback is enabled. */
    public final void updateEnabledCallbacks() {
        // hadEnabled is kept so the platform callback is touched only on a transition, for example
        // false to true when the first enabled callback appears.
        boolean hadEnabled = this.hasEnabledCallbacks;
        boolean hasEnabled = false;
        ArrayDeque<BackCallback> callbacks = this.onBackPressedCallbacks;
        if (callbacks == null || !callbacks.isEmpty()) {
            // Stops at the first enabled callback; an empty deque leaves hasEnabled false.
            Iterator it = callbacks.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                } else if (((BackCallback) it.next()).enabled) {
                    hasEnabled = true;
                    break;
                }
            }
        }
        this.hasEnabledCallbacks = hasEnabled;
        // Below API 33 the flag is still updated, but no platform callback exists to register.
        if (hasEnabled != hadEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            updateBackInvokedCallbackState(hasEnabled);
        }
    }
}
