/*
 * Forwards to the repository's syncPush; nothing is returned, and exceptions reach the caller.
 */
package app.veltanor.car.data

import app.veltanor.car.ui.AppViewModel

suspend fun syncPush(model: AppViewModel) {
    model.repo.syncPush()
}
