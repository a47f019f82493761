/*
 * Calls the repository's webHandoff and turns any thrown exception into a failed Result.
 */
package app.veltanor.car.data

import app.veltanor.car.ui.AppViewModel

import app.veltanor.car.core.WebHandoff

suspend fun requestHandoff(model: AppViewModel): Result<WebHandoff> =
    runCatching { model.repo.webHandoff() }
