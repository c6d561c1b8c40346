package unnamed;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;

/**
 * A synchronized {@link Lazy} over an initializer: the value is built once, on first use.
 */
public final class SyncLazy implements Lazy<Object> {
    private final Lazy<Object> lazy;

    public SyncLazy(Function0<Object> initializer) {
        this.lazy = LazyKt.lazy(initializer);
    }

    @Override
    public Object getValue() {
        return lazy.getValue();
    }

    @Override
    public boolean isInitialized() {
        return lazy.isInitialized();
    }
}
