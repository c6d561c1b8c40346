package unnamed;

/** Set once the application has finished starting React Native. */
public final class StartupState {
    public static volatile boolean ready;

    private StartupState() {}
}
