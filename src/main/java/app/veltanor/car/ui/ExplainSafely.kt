/*
 * Asks the repository to explain an input of the given kind for a vehicle and returns the lookup
 * or the caught failure.
 */
package app.veltanor.car.ui

import app.veltanor.car.core.LookupResult
import app.veltanor.car.core.Vehicle

suspend fun AppViewModel.explainSafely(input: String, kind: String, vehicle: Vehicle, ecu: String?): Result<LookupResult> = runCatching {
    // A blank ecu such as "  " is sent as null, the same as giving none.
    repo.explain(input, kind, vehicle, ecu?.takeIf { it.isNotBlank() })
}
