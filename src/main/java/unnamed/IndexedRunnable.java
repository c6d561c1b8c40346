package unnamed;

import androidx.activity.a;

/** Runnable whose index picks its job on the target; 3 runs a draw executor's pending callback. */
public final class IndexedRunnable implements Runnable {
    private final int index;
    private final Object target;

    public IndexedRunnable(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    @Override
    public void run() {
        if (index == 3) {
            a executor = (a) target;
            Runnable runnable = executor.g;
            // Cleared after running, as in onDraw, so the callback runs once.
            if (runnable != null) {
                runnable.run();
                executor.g = null;
            }
        }
    }
}
