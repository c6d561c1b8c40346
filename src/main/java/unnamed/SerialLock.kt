package unnamed

import java.util.concurrent.atomic.AtomicInteger

class SerialLock(
    name: String
) {
    val mutex = cv0()

    val counter = CounterHolder(3)
    val dispatcher = Dispatcher(20, LambdaHolder(2, null))

    /**
     * Throws ClassCastException unless counter.value is an AtomicInteger.
     */
    fun activeCount(): Int = (counter.value as AtomicInteger).get()

    suspend fun <T> withLock(block: suspend () -> T): T {
        mutex.d()
        // g(null) is in finally, so it also runs when block throws.
        try {
            return block()
        } finally {
            mutex.g(null)
        }
    }

    /** Runs [f] with whether the lock could be taken without waiting; releases it only if taken. */
    suspend fun withLockFlag(f: suspend (Boolean) -> Any?): Any? {
        val acquired = mutex.e()
        val held = acquired
        try {
            return f(held)
        } finally {
            if (held) {
                mutex.g(null)
            }
        }
    }
}
