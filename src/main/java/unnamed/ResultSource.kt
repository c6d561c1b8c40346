package unnamed

/** Where [RetryCompletion] and [SafeResultContinuation] get their results. */
interface ResultSource {
    suspend fun fetch(flag: Boolean): Any?

    fun serialLock(): SerialLock

    suspend fun pendingValue(): Any?
}

/** A fetch's result (or [FetchFailure]) with the flag it was asked with. */
data class ResultPair(val result: Any?, val flag: Boolean)

/** A fetch that threw, with the attempt count at the time. */
data class FetchFailure(val error: Throwable, val attemptCount: Int)

/** A pending value with its hash (0 for null) and the attempt count. */
data class RetryResult(val hash: Int, val attemptCount: Int, val value: Any?)
