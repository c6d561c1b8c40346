/*
 * Runs a submitted Runnable on the next frame draw of the host activity's decor view, acting as
 * its own ViewTreeObserver draw listener. viewCreated adds the listener once; execute stores the
 * runnable and forces a redraw; onDraw runs the runnable and clears it. The listener removes
 * itself through a posted run() once the activity's DrawReporter reports done, or, when idle,
 * after the ten-second watch window.
 */
package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.concurrent.Executor;

import unnamed.DrawReporter;
import unnamed.HostActivity;
import unnamed.IndexedRunnable;

public final class ReportFullyDrawnExecutor implements Executor, ViewTreeObserver.OnDrawListener, Runnable {
    /** Callback to run on the next draw. */
    public Runnable currentRunnable;
    /** Whether this is registered as a draw listener. */
    public boolean drawListenerRegistered;
    /** Uptime after which an idle listener removes itself. */
    public final long endWatchTimeMillis;
    public final HostActivity activity;

    public ReportFullyDrawnExecutor(HostActivity activity) {
        this.activity = activity;
        // Example: built at uptime 5000 ms, an idle draw after 15000 ms schedules removal.
        this.endWatchTimeMillis = SystemClock.uptimeMillis() + 10000;
        this.drawListenerRegistered = false;
    }

    public final void viewCreated(View view) {
        if (!this.drawListenerRegistered) {
            this.drawListenerRegistered = true;
            view.getViewTreeObserver().addOnDrawListener(this);
        }
    }

    @Override
    public final void execute(Runnable runnable) {
        this.currentRunnable = runnable;
        View view = this.activity.getWindow().getDecorView();
        // A registered listener only needs a new draw; invalidate is called directly only on the
        // main looper thread, and postInvalidate is used elsewhere.
        if (this.drawListenerRegistered) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                view.invalidate();
            } else {
                view.postInvalidate();
            }
        } else {
            view.postOnAnimation(new IndexedRunnable(3, this));
        }
    }

    @Override
    public final void onDraw() {
        boolean done;
        Runnable runnable = this.currentRunnable;
        if (runnable != null) {
            runnable.run();
            this.currentRunnable = null;
            DrawReporter reporter = this.activity.mFullyDrawnReporter;
            // done is read under the reporter's lock.
            synchronized (reporter.lock) {
                done = reporter.done;
            }
            if (done) {
                this.drawListenerRegistered = false;
                // Removal is posted to run after the current draw dispatch instead of from inside
                // onDraw.
                this.activity.getWindow().getDecorView().post(this);
                return;
            }
            return;
        }
        if (SystemClock.uptimeMillis() > this.endWatchTimeMillis) {
            this.drawListenerRegistered = false;
            this.activity.getWindow().getDecorView().post(this);
        }
    }

    @Override
    public final void run() {
        View decorView = this.activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().removeOnDrawListener(this);
    }
}
