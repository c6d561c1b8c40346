package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.sync.Mutex

/** The lock behind [SerialLock], backed by a coroutine [Mutex]. */
class cv0 {
    private val mutex = Mutex()

    /** Waits for the lock and takes it. */
    suspend fun d() = mutex.lock()

    /** Takes the lock if it is free; says whether it did. */
    fun e(): Boolean = mutex.tryLock()

    /** Releases the lock held by [owner]. */
    fun g(owner: Any?) = mutex.unlock(owner)
}

/** A holder whose kind picks its value: kind 3 holds an AtomicInteger counter from 0. */
class CounterHolder(val kind: Int) {
    val value: Any? = if (kind == 3) AtomicInteger(0) else null
}

/** A dispatch setting: a capacity and the handler to use. */
class Dispatcher(val capacity: Int, val handler: LambdaHolder)

/** A lambda of the given arity, bound to an optional target. */
class LambdaHolder(val arity: Int, val target: Any?)
