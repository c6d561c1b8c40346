package unnamed

import kotlinx.coroutines.flow.FlowCollector

/** Thrown by a [GatedFlow] at the first value its predicate rejects; [owner] is that gate. */
class SkipException(val owner: FlowCollector<*>) : Exception()
