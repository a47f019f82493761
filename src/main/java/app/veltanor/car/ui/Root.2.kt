package app.veltanor.car.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
private fun MessageBar(model: AppViewModel) {
    // With no message nothing is composed, and the early return takes the effect below out of
    // composition, which cancels any pending dismissal timer.
    val message = model.message ?: return
    val palette = LocalPalette.current
    // Auto-dismiss after five seconds, unless another message has replaced this one.
    LaunchedEffect(message) {
        delay(5000)
        // Reference comparison, so only this exact instance is cleared, and a newer message object
        // is left alone even if it compares equal.
        if (model.message === message) model.message = null
    }
    Box(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Box(
            modifier = Modifier
                .widthIn(max = 900.dp)
                .clip(boxShape(18.dp))
                .background(palette.loud)
                .clickable { model.message = null }
                .padding(horizontal = 28.dp, vertical = 18.dp),
        ) {
            Text(
                if (message.arg != null) {
                    stringResource(message.resId, message.arg)
                } else {
                    stringResource(message.resId)
                },
                color = palette.onLoud,
                style = Type.body,
            )
        }
    }
}
