package unnamed;

/** A lifecycle that tells observers about its state changes. */
public abstract class LifecycleBase {
    /** Told each state change. */
    public interface Observer {
        void onStateChanged(LifecycleState from, LifecycleState to);
    }

    /** Adds an observer and brings it up to the current state, one step at a time. */
    public abstract void addObserver(Observer observer);

    public abstract void removeObserver(Observer observer);
}
