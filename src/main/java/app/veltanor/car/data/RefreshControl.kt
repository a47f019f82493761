/*
 * Forwards to the repository's refreshControl and returns its Boolean unchanged; exceptions
 * propagate.
 */
package app.veltanor.car.data

import app.veltanor.car.ui.AppViewModel

suspend fun refreshControl(model: AppViewModel): Boolean = model.repo.refreshControl()
