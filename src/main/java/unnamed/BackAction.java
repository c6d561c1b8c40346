package unnamed;

import androidx.activity.b;

/** Platform back action on a dispatcher: 0 and 2 dispatch the press, 1 cancels the gesture. */
public final class BackAction implements Runnable {
    private final b dispatcher;
    private final int index;

    public BackAction(b dispatcher, int index) {
        this.dispatcher = dispatcher;
        this.index = index;
    }

    @Override
    public void run() {
        if (index == 1) {
            dispatcher.c = null;
        } else {
            dispatcher.c();
        }
    }
}
