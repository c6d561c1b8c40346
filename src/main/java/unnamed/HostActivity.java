/*
 * A plain Activity that adds what androidx components expect. It moves a LifecycleRegistry in step
 * with each platform lifecycle callback and keeps a back dispatcher whose fallback is the
 * platform's own back. It also keeps a draw executor tied to the decor view. Platform back
 * registration starts only in onCreate on API 33 and up, because only then is the window's
 * dispatcher handed over.
 */
package unnamed;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.ReportFullyDrawnExecutor;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

/**
 * Activity base: reports fully drawn through its draw executor, sends back presses through its
 * back dispatcher and moves its lifecycle with the activity's.
 */
public class HostActivity extends Activity implements LifecycleOwner {
    /** Whether this activity has reported itself fully drawn. */
    public final DrawReporter mFullyDrawnReporter = new DrawReporter();
    /** Runs callbacks at the next draw until fully drawn is reported. */
    public final ReportFullyDrawnExecutor mReportFullyDrawnExecutor = new ReportFullyDrawnExecutor(this);
    /**
     * The fallback runs only when no enabled callback takes the press. Activity.onBackPressed then
     * finishes the activity, which the tests detect through isFinishing.
     */
    private final OnBackPressedDispatcher backDispatcher = new OnBackPressedDispatcher(() -> super.onBackPressed());
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Callbacks may already be enabled before this point, so the registration is synced at
            // once rather than at the next enabled change.
            backDispatcher.invokedDispatcher = getOnBackInvokedDispatcher();
            backDispatcher.updateBackInvokedCallbackState(backDispatcher.hasEnabledCallbacks);
        }
        lifecycle.moveTo(Lifecycle.State.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.moveTo(Lifecycle.State.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.moveTo(Lifecycle.State.RESUMED);
    }

    @Override
    protected void onPause() {
        // Downward moves happen before super, and upward moves happen after super. Observers
        // therefore see the state drop first, and a callback bound to this lifecycle stops taking
        // presses once the activity is stopped.
        lifecycle.moveTo(Lifecycle.State.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.moveTo(Lifecycle.State.CREATED);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.moveTo(Lifecycle.State.DESTROYED);
        super.onDestroy();
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }

    /** The dispatcher that receives this activity's back presses. */
    public OnBackPressedDispatcher getOnBackPressedDispatcher() {
        return backDispatcher;
    }

    @Override
    public void onBackPressed() {
        backDispatcher.onBackPressed();
    }

    @Override
    public void setContentView(int layoutResID) {
        // Each overload gives the decor view to the executor before the content is set, so it can
        // watch draws from the first one.
        mReportFullyDrawnExecutor.viewCreated(getWindow().getDecorView());
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        mReportFullyDrawnExecutor.viewCreated(getWindow().getDecorView());
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mReportFullyDrawnExecutor.viewCreated(getWindow().getDecorView());
        super.setContentView(view, params);
    }

    @Override
    public void reportFullyDrawn() {
        super.reportFullyDrawn();
        // The flag is written under the reporter's lock so readers holding the same lock see it.
        // Super runs first, so the platform report comes before the flag.
        synchronized (mFullyDrawnReporter.lock) {
            mFullyDrawnReporter.done = true;
        }
    }
}
