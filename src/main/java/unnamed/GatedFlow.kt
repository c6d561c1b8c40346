package unnamed

/** Passes each value downstream while the predicate holds; the first failing value aborts. */
class GatedFlow(
    val predicate: suspend (Any?) -> Boolean,
    val downstream: q50
) : q50 {
    override suspend fun b(value: Any?) {
        // A failing value is never passed on, and the exception carries this gate.
        if (!predicate(value)) {
            throw SkipException(this)
        }

        downstream.b(value)
    }
}
