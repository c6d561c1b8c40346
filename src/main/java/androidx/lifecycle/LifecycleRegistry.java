package androidx.lifecycle;

import java.util.ArrayList;

/** An activity's lifecycle: its current state, with observers told of each move. */
public final class LifecycleRegistry extends Lifecycle {
    /** Current state. */
    private State state = State.INITIALIZED;
    private final LifecycleOwner owner;
    private final ArrayList<LifecycleEventObserver> observers = new ArrayList<>();

    public LifecycleRegistry(LifecycleOwner owner) {
        this.owner = owner;
    }

    /** Adds an observer and brings it up to the current state, one step at a time. */
    @Override
    public void addObserver(LifecycleObserver observer) {
        LifecycleEventObserver eventObserver = (LifecycleEventObserver) observer;
        observers.add(eventObserver);
        for (State at = State.INITIALIZED; at.compareTo(state) < 0; ) {
            Event event = Event.upFrom(at);
            eventObserver.onStateChanged(owner, event);
            at = event.getTargetState();
        }
    }

    @Override
    public void removeObserver(LifecycleObserver observer) {
        observers.remove(observer);
    }

    @Override
    public State getCurrentState() {
        return state;
    }

    /** Moves to the given state one step at a time and tells the observers of each step. */
    public void moveTo(State next) {
        while (state != next) {
            Event event = next.compareTo(state) > 0 ? Event.upFrom(state) : Event.downFrom(state);
            state = event.getTargetState();
            // Copied, since an observer may remove itself.
            for (LifecycleEventObserver observer : new ArrayList<>(observers)) {
                observer.onStateChanged(owner, event);
            }
        }
    }
}
