/*
 * Builds Handlers whose messages skip synchronization barriers where the platform allows it, and
 * obtains the constructor or factory for that by reflection. When the object is first initialized,
 * it creates one for the main looper and wraps it as a coroutine dispatcher.
 */
package exception

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer
import kotlinx.coroutines.android.HandlerDispatcher
import kotlinx.coroutines.android.asCoroutineDispatcher

object MainThreadHandler {
    @Volatile
    private var choreographer: Choreographer? = null

    init {
        // Dispatcher for the main looper; null when it cannot be created
        val mainDispatcher: HandlerDispatcher? = try {
            // Any Throwable from reflection or wrapping is caught here, so initializing the object
            // never fails because of it.
            createHandler(Looper.getMainLooper()).asCoroutineDispatcher()
        } catch (e: Throwable) {
            null
        }
    }

    @JvmStatic
    fun createHandler(looper: Looper): Handler {
        // From API 28 the static createAsync factory is used. Its reflection errors are not caught
        // and propagate to the caller.
        val handler = if (Build.VERSION.SDK_INT >= 28) {
            Handler::class.java
                .getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        } else {
            try {
                // Older releases use the three-argument constructor, where true requests async
                // delivery. Only a missing constructor triggers the plain fallback.
                Handler::class.java.getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java, java.lang.Boolean.TYPE
                ).newInstance(looper, null, true)
            } catch (ignored: NoSuchMethodException) {
                // Hidden constructor absent. Fall back to non-async Handler.
                Handler(looper)
            }
        }
        return handler
    }
}
