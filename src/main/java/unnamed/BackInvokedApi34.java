/*
 * Builds the API 34 gesture-aware platform callback, so that a dispatcher can follow a predictive
 * back gesture from its start through its progress to an invoke or a cancel.
 */
package unnamed;

import android.window.BackEvent;
import android.window.OnBackAnimationCallback;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/** API 34 platform back calls. */
public final class BackInvokedApi34 {
    public static final BackInvokedApi34 INSTANCE = new BackInvokedApi34();

    /** Builds a gesture-aware callback from its four actions. */
    public OnBackAnimationCallback createCallback(Function1<BackEvent, Unit> onBackStarted, Function1<BackEvent, Unit> onBackProgressed, Runnable onBackInvoked, Runnable onBackCancelled) {
        // OnBackAnimationCallback has several methods, so it can't be a lambda. Each override only
        // hands its event to the matching action passed in, so all behaviour comes from the
        // caller's four actions.
        return new OnBackAnimationCallback() {
            @Override
            public void onBackStarted(BackEvent backEvent) {
                onBackStarted.invoke(backEvent);
            }

            @Override
            public void onBackProgressed(BackEvent backEvent) {
                onBackProgressed.invoke(backEvent);
            }

            @Override
            public void onBackInvoked() {
                onBackInvoked.run();
            }

            @Override
            public void onBackCancelled() {
                onBackCancelled.run();
            }
        };
    }
}
