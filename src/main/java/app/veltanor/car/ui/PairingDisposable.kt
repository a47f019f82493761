/*
 * Disposal hook for a Compose effect: disposing it calls vm.stopPairing().
 */
package app.veltanor.car.ui

import androidx.compose.runtime.DisposableEffectResult

internal class PairingDisposable(private val vm: AppViewModel) : DisposableEffectResult { override fun dispose() {
        vm.stopPairing()
    } }
