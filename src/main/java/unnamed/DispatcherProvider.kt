package unnamed

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

object DispatcherProvider {
    /** The dispatcher for blocking reader I/O. */
    fun background(): CoroutineDispatcher = Dispatchers.IO
}
