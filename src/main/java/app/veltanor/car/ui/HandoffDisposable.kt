/*
 * Clears the view model's handoff once the effect that returned this result is disposed.
 */
package app.veltanor.car.ui

import androidx.compose.runtime.DisposableEffectResult

class HandoffDisposable(private val vm: AppViewModel) : DisposableEffectResult {
    override fun dispose() {
        vm.clearHandoff()
    }
}
