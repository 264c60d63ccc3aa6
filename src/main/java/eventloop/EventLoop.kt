/*
 * Counts an event loop's uses and drains a lazily created queue of dispatched tasks one at a time.
 */
package eventloop

import kotlinx.coroutines.internal.ArrayQueue

public abstract class EventLoop : EventLoopBase() {
    var useCount: Long = 0L
    var shutdownRequested = false

    fun incrementUseCount(unconfined: Boolean) {
        // unconfined uses are counted in the upper 32 bits
        useCount += if (unconfined) 1L shl 32 else 1L

        // Only plain uses request shutdown, and decrementUseCount acts on that request once the
        // count falls to zero or below.
        if (!unconfined) shutdownRequested = true
    }

    fun decrementUseCount(unconfined: Boolean) {
        useCount -= if (unconfined) 1L shl 32 else 1L
        // Example: one plain use and one unconfined use give 2^32 + 1. Removing the plain one
        // leaves 2^32, which is still above zero, so shutdown waits.
        if (useCount > ZERO) return
        if (shutdownRequested) shutdown()
    }

     var taskQueue: ArrayQueue<DispatchedTask<*>>? = null;

    /**
     * Returns 0 when a task was taken, so the caller polls again at once. Returns Long.MAX_VALUE
     * when the queue is empty or not yet created.
     */
    open fun nextTime(): Long = if (processNextTask()) 0L else Long.Companion.MAX_VALUE

    fun processNextTask(): Boolean {
        return taskQueue?.removeFirstOrNull()?.run() != null
    }

    open fun shutdown() {}

    companion object {
         const  val ZERO: Int = 0
    }

    fun enqueue(task: DispatchedTask<*>) {
        // The queue is created on the first enqueue, so processNextTask sees null until then.
        val queue = taskQueue ?: ArrayQueue<DispatchedTask<*>>().also { taskQueue = it }
        queue.addLast(task)
    }
}
