package unnamed;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Enum entries for Java enums. */
public final class ObjectEquality {
    private ObjectEquality() {}

    public static <E extends Enum<E>> EnumEntries<E> enumEntries(E[] values) {
        return EnumEntriesKt.enumEntries(values);
    }
}
