/*
 * Tap-gesture handler that pairs each accepted Walkie.press with a Walkie.release on lift.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import app.veltanor.walkie.Walkie

private object TalkButtonPointerHandler : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            // Keeps the walkie transmitting for as long as the press lasts.
            onPress = {
                if (!Walkie.press()) return@detectTapGestures
                try {
                    awaitRelease()
                } finally {
                    // The finally block also runs when the gesture is cancelled, which keeps
                    // release paired with press.
                    Walkie.release()
                }
            },
        )
    }
}
