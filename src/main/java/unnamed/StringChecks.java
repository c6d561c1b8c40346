package unnamed;

import kotlin.text.StringsKt;

/** String comparisons. */
public final class StringChecks {
    private StringChecks() {}

    public static boolean textEquals(String a, String b, boolean ignoreCase) {
        return StringsKt.equals(a, b, ignoreCase);
    }
}
