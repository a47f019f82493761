/*
 * Runs blocking work on the IO dispatcher with an optional busy flag, then reloads local state and
 * shows the error or calls onDone.
 */
package app.veltanor.car.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun AppViewModel.runIo(showBusy: Boolean, onDone: () -> Unit = {}, work: () -> Unit) {
    if (showBusy) setBusy(true)
    // Only the thrown exception is kept, because work returns nothing.
    val error = withContext(Dispatchers.IO) { runCatching(work).exceptionOrNull() }
    // Runs even after a failure, so the screen shows whatever the work managed to change.
    reloadLocal()
    if (showBusy) setBusy(false)
    if (error != null) setMessage(errorMessage(error)) else onDone()
}
