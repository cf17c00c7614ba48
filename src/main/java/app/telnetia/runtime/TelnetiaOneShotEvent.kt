package app.telnetia.runtime

import java.util.concurrent.atomic.AtomicBoolean

/**
 * One-shot event wrapper; the payload is handed out fresh only once.
 */
class TelnetiaOneShotEvent<T>(private val payload: T) {
    private val consumed = AtomicBoolean(false)

    fun consume(block: (T) -> Unit) {
        val value = peekIfFresh() ?: return
        block(value)
    }

    fun peekIfFresh(): T? {
        // compareAndSet lets exactly one caller, across threads, get the payload. A null payload
        // looks the same as an already-consumed event.
        return if (consumed.compareAndSet(false, true)) payload else null
    }

    /**
     * Does not mark the event consumed and ignores the flag.
     */
    fun peek(): T = payload
}
