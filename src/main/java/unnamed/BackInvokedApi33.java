/*
 * Gives one stateless singleton for the back calls that exist from API 33: createCallback turns a
 * Runnable into a platform callback, and register and unregister add it to or remove it from a
 * window's dispatcher.
 */
package unnamed;

import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

/** API 33 platform back calls. */
public final class BackInvokedApi33 {
    public static final BackInvokedApi33 INSTANCE = new BackInvokedApi33();

    public OnBackInvokedCallback createCallback(Runnable onBackInvoked) {
        return onBackInvoked::run;
    }

    /**
     * The platform dispatcher serves callbacks with a higher priority before those with a lower
     * one.
     */
    public void register(OnBackInvokedDispatcher dispatcher, int priority, OnBackInvokedCallback callback) {
        dispatcher.registerOnBackInvokedCallback(priority, callback);
    }

    public void unregister(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        dispatcher.unregisterOnBackInvokedCallback(callback);
    }
}
