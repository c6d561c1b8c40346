package unnamed

class SafeResultContinuation(
    private val owner: ResultSource
) {
    suspend fun awaitResult(): ResultPair {
        // A failed fetch is reported together with the lock's current count.
        val result = try {
            // Always fetches with true, and the pair is always flagged true. Any Throwable becomes
            // a FetchFailure.
            owner.fetch(true)
        } catch (e: Throwable) {
            FetchFailure(e, owner.serialLock().activeCount())
        }
        return ResultPair(result, true)
    }
}
