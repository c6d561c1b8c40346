package unnamed

/** Receives the values a flow passes downstream. */
interface q50 {
    suspend fun b(value: Any?)
}

/** Thrown by a [GatedFlow] at the first value its predicate rejects; [owner] is that gate. */
class SkipException(val owner: q50) : Exception()
