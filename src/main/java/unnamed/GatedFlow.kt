package unnamed

import kotlinx.coroutines.flow.FlowCollector

/** Passes each value downstream while the predicate holds; the first failing value aborts. */
class GatedFlow(
    val predicate: suspend (Any?) -> Boolean,
    val downstream: FlowCollector<Any?>
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // A failing value is never passed on, and the exception carries this gate.
        if (!predicate(value)) {
            throw SkipException(this)
        }

        downstream.emit(value)
    }
}
