package unnamed;

import android.window.BackEvent;

import androidx.activity.OnBackPressedDispatcher;

import java.util.ListIterator;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Platform back gesture action on a dispatcher: 0 (started) picks the newest enabled callback;
 * 1 (progressed) does nothing, as callbacks take only the finished press.
 */
public final class BackEventAction implements Function1<BackEvent, Unit> {
    private final OnBackPressedDispatcher dispatcher;
    private final int index;

    public BackEventAction(OnBackPressedDispatcher dispatcher, int index) {
        this.dispatcher = dispatcher;
        this.index = index;
    }

    @Override
    public Unit invoke(BackEvent event) {
        if (index == 0) {
            ListIterator<BackCallback> it = dispatcher.onBackPressedCallbacks.listIterator(dispatcher.onBackPressedCallbacks.getSize());
            while (it.hasPrevious()) {
                BackCallback callback = it.previous();
                if (callback.enabled) {
                    dispatcher.inProgressCallback = callback;
                    break;
                }
            }
        }
        return Unit.INSTANCE;
    }
}
