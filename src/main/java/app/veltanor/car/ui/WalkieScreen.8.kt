package app.veltanor.car.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import org.json.JSONObject

@Composable
fun TalkButton(s: JSONObject, modifier: Modifier) {
    val palette = LocalPalette.current
    // A missing flag reads as false.
    val talking = s.optBoolean("talking")
    // isNull is true for both a missing key and JSON null; either case means no talker.
    val talker = if (s.isNull("talker")) null
    else s.optString("talker")
    // Busy means someone else holds the talk slot while this client is not talking.
    val busy = talker != null && !talking
    val onColor = if (talking) Color.White else if (busy) palette.text else palette.onVivid
    // The centre is lightened 30% towards white; the edge is darkened 10% by day and 30% at night.
    val radioGradient = Brush.radialGradient(
        listOf(
            lerp(palette.vivid, Color.White, 0.3f),
            palette.vivid,
            lerp(palette.vivid, Color.Black, if (!palette.night) 0.1f else 0.3f),
        )
    )

    // Red while live, raised while someone else holds, vivid gradient while idle.
    Column(
        modifier
            .clip(boxShape(40.dp))
            .then(
                if (talking) Modifier.background(Color(0xFFB42318))
                else if (!busy) Modifier.background(radioGradient)
                else Modifier.background(palette.raised)
            )
            // Keyed to Unit so the gesture detector is not restarted on recomposition.
            .pointerInput(Unit) {
                awaitEachGesture {
                    // The down is accepted even if another handler already consumed it.
                    awaitFirstDown(requireUnconsumed = false)
                    // When the press is refused, the gesture ends here and no let-go is sent for
                    // it.
                    if (!WalkieClient.wkPress()) return@awaitEachGesture

                    // Hold to deliver; releasing the press lets go.
                    val up = waitForUpOrCancellation()
                    // A release with negative y, above the button's top edge, keeps the hold; any
                    // other release lets go.
                    if (up != null) { if (up.position.y >= 0f) WalkieClient.wkLetGo(); return@awaitEachGesture }

                    // Cancelled gesture: withdraw the request.
                    WalkieClient.wkLetGo()
                }
            }
            .padding(24.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        OdoIcon(
            "M7.5 12V6Q7.5 4.12 8.81 2.81Q10.12 1.5 12 1.5Q13.88 1.5 15.19 2.81Q16.5 4.12 16.5 6V12Q16.5 13.88 15.19 15.19Q13.88 16.5 12 16.5Q10.12 16.5 8.81 15.19Q7.5 13.88 7.5 12ZM19.5 12Q19.5 11.7 19.28 11.47Q19.05 11.25 18.75 11.25Q18.45 11.25 18.22 11.47Q18 11.7 18 12Q18 13.24 17.53 14.34Q17.06 15.42 16.24 16.24Q15.42 17.06 14.34 17.53Q13.24 18 12 18Q10.76 18 9.66 17.53Q8.58 17.06 7.76 16.24Q6.94 15.42 6.47 14.34Q6 13.24 6 12Q6 11.7 5.78 11.47Q5.55 11.25 5.25 11.25Q4.95 11.25 4.72 11.47Q4.5 11.7 4.5 12Q4.5 13.45 5.02 14.74Q5.53 16.03 6.45 17.03Q7.36 18.02 8.58 18.68Q9.8 19.31 11.23 19.45H11.25V22.5Q11.25 22.8 11.47 23.03Q11.7 23.25 12 23.25Q12.3 23.25 12.53 23.03Q12.75 22.8 12.75 22.5V19.45Q14.18 19.31 15.4 18.68Q16.64 18.02 17.55 17.03Q18.47 16.03 18.98 14.74Q19.5 13.45 19.5 12Z",
            onColor, size = 72.dp,
        )
        Text(
            when {
                talking -> stringResource(R.string.wk_talking)
                // busy guarantees talker is non-null; the "…" placeholder shows the anonymous
                // label instead.
                busy -> stringResource(R.string.wk_other, talker!!.takeIf { it != "…" } ?: stringResource(R.string.wk_anon))
                else -> stringResource(R.string.wk_hold)
            },
            color = onColor, textAlign = TextAlign.Center, style = Type.title,
        )
    }
}
