/*
 * Detects presses during the Initial pointer pass and asks the view model to play the tap sound.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal class RootScreenTapSound(private val vm: AppViewModel) {
    // Plays the tap sound once a press is released without being cancelled.
    suspend fun AwaitPointerEventScope.awaitTap() {
        // The Initial pass runs parent before child, and requireUnconsumed = false still accepts
        // downs that children have consumed, so taps on clickable children also sound.
        val pass = PointerEventPass.Initial
        awaitFirstDown(
            requireUnconsumed = false,
            pass = pass
        )
        val up = waitForUpOrCancellation(pass)
        if (up != null) vm.playTapSound()
    }
}
