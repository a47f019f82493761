/*
 * Polls the repository for events on one vehicle by id, drops any return value and captures
 * failures as a Result.
 */
package app.veltanor.car.ui

import app.veltanor.car.core.Vehicle

suspend fun AppViewModel.pollSafely(vehicle: Vehicle): Result<Unit> = runCatching {
    repo.pollEvents(vehicle.id)
    Unit
}
