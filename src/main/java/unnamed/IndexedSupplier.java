/*
 * A lazy initializer that chooses its job by a fixed index. Index 5 builds the React host from the
 * application held as target, and every other index throws, so a wrong index fails on first use
 * instead of returning null.
 */
package unnamed;

import com.dalsalia.MainApplication;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.functions.Function0;

/**
 * The application's lazy initializers, picked by index; index 5 builds the React host.
 */
public final class IndexedSupplier implements Function0<Object> {
    private final int index;
    private final Object target;

    public IndexedSupplier(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    @Override
    public Object invoke() {
        if (index == 5) {
            return MainApplication.provideReactHost((MainApplication) target);
        }
        throw new NoWhenBranchMatchedException();
    }
}
