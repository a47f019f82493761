/*
 * Calls repository setPush in the caller's coroutine context, with no dispatcher switch;
 * exceptions propagate.
 */
package app.veltanor.car.data

import app.veltanor.car.ui.AppViewModel

suspend fun setPushInIo(model: AppViewModel, on: Boolean) {
    model.repo.setPush(on)
}
