/*
 * Effect cleanup that removes the given listener from Walkie when the effect is disposed.
 */
package app.veltanor.car.ui

import androidx.compose.runtime.DisposableEffectResult

import app.veltanor.walkie.Walkie

internal class WalkieUnlisten(private val listener: () -> Unit) : DisposableEffectResult {
    override fun dispose() = Walkie.unlisten(listener)
}
