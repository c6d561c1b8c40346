package unnamed;

import kotlin.text.StringsKt;

/** String helpers. */
public final class StringHelpers {
    private StringHelpers() {}

    public static CharSequence trim(String text) {
        return StringsKt.trim((CharSequence) text);
    }

    /** The part after the first [delimiter], or the whole text when it has none. */
    public static String substringAfter(String text, String delimiter) {
        return StringsKt.substringAfter(text, delimiter, text);
    }
}
