package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** List builders. */
public final class ListHelpers {
    private ListHelpers() {}

    public static <T> List<T> listOfOne(T element) {
        return CollectionsKt.listOf(element);
    }
}
