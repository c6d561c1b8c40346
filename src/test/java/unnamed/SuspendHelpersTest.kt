/*
 * Tests the coroutine helpers. GatedFlow forwards values to its collector until its predicate
 * fails, then throws a SkipException naming itself. SerialLock runs blocks one at a time and
 * passes withLockFlag whether it got the lock. RetryCompletion and SafeResultContinuation fetch
 * through a ResultSource and pair each result with its flag. SnapshotCopyStep freezes the state it
 * runs on, or copies the state before running.
 */
package unnamed

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class SuspendHelpersTest {
    private class Source(val fail: Boolean, val pending: Any? = null) : ResultSource {
        val lock = SerialLock("s")
        /**
         * fetch answers "r" followed by the flag, or throws when built to fail; pendingValue hands
         * back the given value.
         */
        override suspend fun fetch(flag: Boolean): Any? = if (fail) throw IllegalStateException() else "r$flag"
        override fun serialLock() = lock
        override suspend fun pendingValue() = pending
    }

    @Test
    fun gatePassesUntilFirstFailingValue() = runBlocking {
        val seen = mutableListOf<Any?>()
        val gate = GatedFlow({ it != 3 }, object : FlowCollector<Any?> {
            override suspend fun emit(value: Any?) { seen += value }
        })
        gate.emit(1)
        gate.emit(2)
        try {
            gate.emit(3)
            fail()
        } catch (e: SkipException) {
            // The exception names the gate that stopped, so a caller can tell which gate cut the
            // flow.
            assertSame(gate, e.owner)
        }
        // The failing 3 is not forwarded.
        assertEquals(listOf<Any?>(1, 2), seen)
    }

    @Test
    fun withLockSerializesAndReleasesOnThrow() = runBlocking {
        val lock = SerialLock("l")
        var active = 0
        var most = 0
        // Three coroutines share runBlocking's thread, and delay suspends inside the lock; without
        // exclusion, active would reach 3.
        val jobs = List(3) {
            launch {
                lock.withLock { active++; most = maxOf(most, active); delay(10); active-- }
            }
        }
        jobs.forEach { it.join() }
        assertEquals(1, most)
        try {
            lock.withLock { throw IllegalStateException() }
        } catch (e: IllegalStateException) {
        }
        // The throw above must still release the lock, so withLockFlag gets it and passes true.
        assertEquals(true, lock.withLockFlag { it })
    }

    @Test
    fun withLockFlagFalseWhileHeldElsewhere() = runBlocking {
        val lock = SerialLock("l")
        // Holds the mutex directly. withLockFlag then passes false but still runs the block, and
        // the mutex stays held.
        lock.mutex.lock()
        assertEquals(false, lock.withLockFlag { it })
        assertFalse(lock.mutex.tryLock())
    }

    @Test
    fun fetchResultsAndFailures() = runBlocking {
        // With flag false, the fetched "rfalse" is paired with false.
        assertEquals(ResultPair("rfalse", false), RetryCompletion(Source(false), 5).runFlag(false))
        // SafeResultContinuation fetches with flag true.
        assertEquals(ResultPair("rtrue", true), SafeResultContinuation(Source(false)).awaitResult())
        val failing = Source(true)
        // From a failing source, flag false gives a FetchFailure with 5 attempts, the limit passed
        // in. Flag true gives 0 attempts.
        assertEquals(5, ((RetryCompletion(failing, 5).runFlag(false).result) as FetchFailure).attemptCount)
        assertEquals(0, ((RetryCompletion(failing, 5).runFlag(true).result) as FetchFailure).attemptCount)
        val safe = SafeResultContinuation(failing).awaitResult()
        assertTrue(safe.flag)
        assertEquals(0, (safe.result as FetchFailure).attemptCount)
    }

    @Test
    fun runPendingHashesValue() = runBlocking {
        // A pending "p" with flag false gives its hashCode, the limit 5 and the value. No pending
        // value with flag true gives 0, 0 and null.
        assertEquals(RetryResult("p".hashCode(), 5, "p"), RetryCompletion(Source(false, "p"), 5).runPending(false))
        assertEquals(RetryResult(0, 0, null), RetryCompletion(Source(false), 5).runPending(true))
    }

    @Test
    fun snapshotStepFreezesAndCopies() = runBlocking {
        val other = SnapshotState(mutableMapOf(), false)
        val given = SnapshotState(mutableMapOf(), false)
        // runStep returns the state the step supplies and freezes that one, leaving the given
        // state unfrozen.
        assertSame(other, SnapshotCopyStep { other }.runStep(given))
        assertTrue(other.frozen.flag.get())
        assertFalse(given.frozen.flag.get())
        val original = SnapshotState(linkedMapOf<Any?, Any?>("b" to 1, "a" to 2), false)
        // copyAndRun runs the step on a copy that keeps insertion order (b, a) before adding c;
        // the original stays b, a.
        val copy = SnapshotCopyStep { it.asMap()["c"] = 3; it }.copyAndRun(original)
        assertEquals(listOf<Any?>("b", "a", "c"), copy.asMap().keys.toList())
        assertEquals(listOf<Any?>("b", "a"), original.asMap().keys.toList())
    }
}
