/*
 * Static helpers that turn a caught failure or an unmatched case into an unchecked exception, so
 * neither ever returns to its caller.
 */
package unnamed;

import kotlin.NoWhenBranchMatchedException;

/** Rethrows what startup can't recover from. */
public final class ErrorUtil {
    private ErrorUtil() {}

    public static void handle(Throwable e) {
        throw new RuntimeException(e);
    }

    public static void noMatch() {
        throw new NoWhenBranchMatchedException();
    }
}
