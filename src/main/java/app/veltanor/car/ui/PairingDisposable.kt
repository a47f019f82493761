package app.veltanor.car.ui

import androidx.compose.runtime.DisposableEffectResult

private class PairingDisposable(private val vm: AppViewModel) : DisposableEffectResult { override fun dispose() {
        // Leaving composition ends the effect, so pairing stops through vm.
        vm.stopPairing()
    } }
