/*
 * Calls the repository's startPairing and returns its PairingStart, or a failed Result when it
 * throws.
 */
package app.veltanor.car.data

import app.veltanor.car.ui.AppViewModel

import app.veltanor.car.data.PairingStart

suspend fun startPairingStarted(model: AppViewModel): Result<PairingStart> =
    runCatching { model.repo.startPairing() }
