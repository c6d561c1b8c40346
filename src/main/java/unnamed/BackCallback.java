package unnamed;

import java.util.ArrayList;
import java.util.List;

/** A back press handler; only enabled callbacks receive presses. */
public abstract class BackCallback {
    public boolean enabled;
    /** Registrations to undo when this callback is removed. */
    public final List<Object> cancellables = new ArrayList<>();
    /** Run when {@link #enabled} changes, so the dispatcher recomputes. */
    public Runnable enabledChanged;

    public BackCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabledChanged != null) {
            enabledChanged.run();
        }
    }

    /** Handles a back press. */
    public abstract void handleBack();
}
