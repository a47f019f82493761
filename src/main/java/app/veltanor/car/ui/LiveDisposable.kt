/*
 * Disposable effect cleanup that calls the view model's forgetNear on disposal.
 */
package app.veltanor.car.ui

import androidx.compose.runtime.DisposableEffectResult

internal class LiveDisposable(private val vm: AppViewModel) : DisposableEffectResult {
    override fun dispose() = vm.forgetNear()
}
