/*
 * Runs the worker's g() and hands its result to q.i, or passes any Throwable it throws to q.j.
 */
package worker

import androidx.work.CoroutineWorker

class StartWorkContinuation(private val worker: CoroutineWorker) {
    suspend fun run() {
        try {
            val result = worker.g()
            worker.q.i(result)
        } catch (throwable: Throwable) {
            worker.q.j(throwable)
        }
    }
}
