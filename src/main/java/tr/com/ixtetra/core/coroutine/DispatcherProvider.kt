/*
 * Exposes the standard coroutine dispatchers through one internal object, so callers pick main,
 * IO, default or unconfined from one place.
 */
package tr.com.ixtetra.core.coroutine

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

internal object DispatcherProvider {
    val main: CoroutineDispatcher = Dispatchers.Main
    val IO: CoroutineDispatcher = Dispatchers.IO
    val default: CoroutineDispatcher = Dispatchers.Default
    val unconfined: CoroutineDispatcher = Dispatchers.Unconfined
}
