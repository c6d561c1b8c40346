package unnamed

import java.util.concurrent.atomic.AtomicBoolean

/** A state over a mutable map that can be marked frozen. */
class SnapshotState(private val map: MutableMap<Any?, Any?>, frozen: Boolean) {
    val frozen = Frozen(AtomicBoolean(frozen))

    fun asMap(): MutableMap<Any?, Any?> = map

    /** Holds the frozen flag. */
    class Frozen(val flag: AtomicBoolean)
}
