package unnamed;

import androidx.activity.OnBackPressedDispatcher;

/** Platform back action on a dispatcher: 0 and 2 dispatch the press, 1 cancels the gesture. */
public final class BackAction implements Runnable {
    private final OnBackPressedDispatcher dispatcher;
    private final int index;

    public BackAction(OnBackPressedDispatcher dispatcher, int index) {
        this.dispatcher = dispatcher;
        this.index = index;
    }

    @Override
    public void run() {
        if (index == 1) {
            dispatcher.inProgressCallback = null;
        } else {
            dispatcher.onBackPressed();
        }
    }
}
