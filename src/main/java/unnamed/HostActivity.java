package unnamed;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.a;
import androidx.activity.b;

/**
 * Activity base: reports fully drawn through its draw executor, sends back presses through its
 * back dispatcher and moves its lifecycle with the activity's.
 */
public class HostActivity extends Activity implements LifecycleHost {
    /** Whether this activity has reported itself fully drawn. */
    public final DrawReporter mFullyDrawnReporter = new DrawReporter();
    /** Runs callbacks at the next draw until fully drawn is reported. */
    public final a mReportFullyDrawnExecutor = new a(this);
    private final b backDispatcher = new b(() -> super.onBackPressed());
    private final androidx.lifecycle.a lifecycle = new androidx.lifecycle.a();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            backDispatcher.e = getOnBackInvokedDispatcher();
            backDispatcher.d(backDispatcher.g);
        }
        lifecycle.moveTo(LifecycleState.CREATED);
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.moveTo(LifecycleState.STARTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.moveTo(LifecycleState.RESUMED);
    }

    @Override
    protected void onPause() {
        lifecycle.moveTo(LifecycleState.STARTED);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.moveTo(LifecycleState.CREATED);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.moveTo(LifecycleState.DESTROYED);
        super.onDestroy();
    }

    @Override
    public LifecycleBase getLifecycle() {
        return lifecycle;
    }

    /** The dispatcher that receives this activity's back presses. */
    public b getOnBackPressedDispatcher() {
        return backDispatcher;
    }

    @Override
    public void onBackPressed() {
        backDispatcher.c();
    }

    @Override
    public void setContentView(int layoutResID) {
        mReportFullyDrawnExecutor.a(getWindow().getDecorView());
        super.setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        mReportFullyDrawnExecutor.a(getWindow().getDecorView());
        super.setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        mReportFullyDrawnExecutor.a(getWindow().getDecorView());
        super.setContentView(view, params);
    }

    @Override
    public void reportFullyDrawn() {
        super.reportFullyDrawn();
        synchronized (mFullyDrawnReporter.lock) {
            mFullyDrawnReporter.done = true;
        }
    }
}
