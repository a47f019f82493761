/*
 * Asks the repository a question about the vehicle's id and returns the answer, or the caught
 * failure, as a Result.
 */
package app.veltanor.car.ui

import app.veltanor.car.core.AssistantAnswer
import app.veltanor.car.core.Vehicle

suspend fun AppViewModel.askSafely(vehicle: Vehicle, q: String): Result<AssistantAnswer> = runCatching {
    repo.ask(vehicle.id, q)
}
