/*
 * Adds a fare amount for the vehicle's running shift, stamped with the current time, catching any
 * failure into a Result.
 */
package app.veltanor.car.ui

import app.veltanor.car.core.HomeLogic
import app.veltanor.car.core.RunningShift
import app.veltanor.car.core.Vehicle

suspend fun AppViewModel.addFareSafely(vehicle: Vehicle, shift: RunningShift, amount: Long): Result<Unit> = runCatching {
    repo.addFare(vehicle.id, shift, amount, HomeLogic.nowIso())
    // Discards whatever addFare returns so the Result holds Unit.
    Unit
}
