/*
 * Turns the callback registration on tracker.b into a flow. Each value that w_2 puts in the
 * channel is emitted to the collector in order, and the same w_2 is passed to tracker.b.b once the
 * loop ends.
 */
package androidx.window.layout

import android.app.Activity
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.FlowCollector

class y_2(
    private val tracker: WindowInfoTrackerImpl,
    private val activity: Activity
) {
    suspend operator fun invoke(collector: FlowCollector<WindowLayoutInfo>) {
        // With a capacity of 10 and DROP_OLDEST, a send never suspends. If an eleventh value
        // arrives before the collector catches up, the oldest pending one is discarded.
        val channel = Channel<WindowLayoutInfo>(10, BufferOverflow.DROP_OLDEST)
        val sendWindowLayoutInfo = w_2(channel)
        tracker.b.a(
            activity,
            x_2(),
            sendWindowLayoutInfo
        )

        try {
            for (windowLayoutInfo in channel) {
                collector.emit(windowLayoutInfo)
            }
        } finally {
            // the listener is removed as well when collection ends early or fails
            tracker.b.b(sendWindowLayoutInfo)
        }
    }
}
