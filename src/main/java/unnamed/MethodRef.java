package unnamed;

import androidx.activity.b;

/** Reference to a back dispatcher's updateEnabledCallbacks, i.e. {@code b.e()}. */
public final class MethodRef implements Runnable {
    private final b receiver;

    public MethodRef(int arity, Object receiver, Class<?> owner, String name, String signature, int flags, int extra1, int extra2) {
        this.receiver = (b) receiver;
    }

    @Override
    public void run() {
        receiver.e();
    }
}
