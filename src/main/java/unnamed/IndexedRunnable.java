package unnamed;

import androidx.activity.ReportFullyDrawnExecutor;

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
            ReportFullyDrawnExecutor executor = (ReportFullyDrawnExecutor) target;
            Runnable runnable = executor.currentRunnable;
            // Cleared after running, as in onDraw, so the callback runs once.
            if (runnable != null) {
                runnable.run();
                executor.currentRunnable = null;
            }
        }
    }
}
