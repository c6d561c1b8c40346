package unnamed;

/** Records whether the activity has reported itself fully drawn. */
public final class DrawReporter {
    /** Guards {@link #done}. */
    public final Object lock = new Object();
    /** Whether drawing is reported done. */
    public boolean done;
}
