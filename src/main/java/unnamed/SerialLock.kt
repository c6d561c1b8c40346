package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Mutex

class SerialLock(
    name: String
) {
    val mutex = Mutex()

    val counter = CounterHolder(3)
    val dispatcher = Dispatcher(20, LambdaHolder(2, null))

    /**
     * Throws ClassCastException unless counter.value is an AtomicInteger.
     */
    fun activeCount(): Int = (counter.value as AtomicInteger).get()

    suspend fun <T> withLock(block: suspend () -> T): T {
        mutex.lock()
        // unlock is in finally, so it also runs when block throws.
        try {
            return block()
        } finally {
            mutex.unlock()
        }
    }

    /** Runs [f] with whether the lock could be taken without waiting; releases it only if taken. */
    suspend fun withLockFlag(f: suspend (Boolean) -> Any?): Any? {
        val held = mutex.tryLock()
        try {
            return f(held)
        } finally {
            if (held) {
                mutex.unlock()
            }
        }
    }
}

/** A holder whose kind picks its value: kind 3 holds an AtomicInteger counter from 0. */
class CounterHolder(val kind: Int) {
    val value: Any? = if (kind == 3) AtomicInteger(0) else null
}

/** A dispatch setting: a capacity and the handler to use. */
class Dispatcher(val capacity: Int, val handler: LambdaHolder)

/** A lambda of the given arity, bound to an optional target. */
class LambdaHolder(val arity: Int, val target: Any?)
