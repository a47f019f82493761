package app.veltanor.car.data

import app.veltanor.car.ui.AppViewModel

import app.veltanor.car.data.PairingStart

// A failed poll yields null instead of an error.
suspend fun startPairingState(model: AppViewModel, start: PairingStart): String? =
    runCatching { model.repo.pollPairing(start) }.getOrNull()
