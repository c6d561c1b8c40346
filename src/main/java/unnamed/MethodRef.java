/*
 * Runnable bound to one back dispatcher; each run makes that dispatcher recount its enabled
 * callbacks.
 */
package unnamed;

import androidx.activity.OnBackPressedDispatcher;

/** Reference to a back dispatcher's {@code updateEnabledCallbacks()}. */
public final class MethodRef implements Runnable {
    private final OnBackPressedDispatcher receiver;

    public MethodRef(int arity, Object receiver, Class<?> owner, String name, String signature, int flags, int extra1, int extra2) {
        // The cast fails at construction when the receiver is not an OnBackPressedDispatcher.
        this.receiver = (OnBackPressedDispatcher) receiver;
    }

    @Override
    public void run() {
        receiver.updateEnabledCallbacks();
    }
}
