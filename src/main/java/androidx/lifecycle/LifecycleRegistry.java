package androidx.lifecycle;

import java.util.ArrayList;

import unnamed.LifecycleBase;
import unnamed.LifecycleState;

/** An activity's lifecycle: its current state, with observers told of each move. */
public final class LifecycleRegistry extends LifecycleBase {
    /** Current state. */
    public LifecycleState state = LifecycleState.INITIALIZED;
    private final ArrayList<Observer> observers = new ArrayList<>();

    @Override
    public void addObserver(Observer observer) {
        observers.add(observer);
        LifecycleState[] states = LifecycleState.values();
        for (int i = LifecycleState.CREATED.ordinal(); i <= state.ordinal(); i++) {
            observer.onStateChanged(states[i - 1], states[i]);
        }
    }

    @Override
    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    /** Moves to the given state and tells the observers. */
    public void moveTo(LifecycleState state) {
        LifecycleState from = this.state;
        this.state = state;
        // Copied, since an observer may remove itself.
        for (Observer observer : new ArrayList<>(observers)) {
            observer.onStateChanged(from, state);
        }
    }
}
