package unnamed;

/** Runs callbacks it is given. */
public interface CallbackExecutor {
    void execute(Runnable runnable);
}
