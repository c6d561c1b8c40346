/*
 * Runs a ResultSource fetch or pending-value read and reports an attempt count with it: the serial
 * lock's active count when flag is true, otherwise the fixed attempt.
 */
package unnamed

class RetryCompletion(
    private val owner: ResultSource,
    private val attempt: Int
) {
    suspend fun runFlag(flag: Boolean): ResultPair {
        val result = try {
            owner.fetch(flag)
        } catch (e: Throwable) {
            val attemptCount = if (flag) {
                owner.serialLock().activeCount()
            } else {
                attempt
            }
            // The thrown error is caught and returned inside the pair, so it does not propagate.
            FetchFailure(e, attemptCount)
        }
        return ResultPair(result, flag)
    }

    suspend fun runPending(flag: Boolean): RetryResult {
        val pendingValue = owner.pendingValue()
        val attemptCount = if (flag) {
            owner.serialLock().activeCount()
        } else {
            attempt
        }
        // A null pending value gives a hash of 0.
        return RetryResult(pendingValue?.hashCode() ?: 0, attemptCount, pendingValue)
    }
}
