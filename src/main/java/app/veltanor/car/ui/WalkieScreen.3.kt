package app.veltanor.car.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.veltanor.walkie.Near
import kotlinx.coroutines.delay
import org.json.JSONObject

@Composable
private fun Live(model: AppViewModel, object_: JSONObject) {
    // Look for nearby peers every five seconds while the screen is shown.
    LaunchedEffect(Unit) {
        // Cancelled at the delay once the screen leaves composition.
        while (true) { model.lookNear(); delay(5_000) }
    }
    DisposableEffect(Unit) { onDispose { model.onWalkieLeft() } }

    val analysed = object_.optJSONObject("links")?.has("internet") == true

    if (analysed && model.walkieShow == null) ShowAsk(model)

    // People nearby, keyed by their normalised id.
    val peers = remember(object_) {
        val arr = object_.optJSONArray("peers")
        (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it) }
            .associateBy { Near.key(it.optString("id")) }
    }

    // Saveable, so the chosen name survives rotation and the switch between layouts.
    var aboutName by rememberSaveable { mutableStateOf<String?>(null) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Portrait only when height exceeds width by more than 5%, so near-square screens use the
        // row layout; 1000 high by 960 wide gives 1000 < 1008, so landscape.
        if (maxHeight > maxWidth * 1.05f) {
            // Portrait: everything reads top to bottom.
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                NearMap(model, analysed, peers, aboutName,
                    onText = { aboutName = it },
                    modifier = Modifier.weight(1.1f).fillMaxWidth())
                Status(model, object_, analysed, Modifier.weight(1f).fillMaxWidth())
                TalkButton(object_, Modifier.fillMaxWidth().height(180.dp))
            }
        } else {
            // Landscape: status, map and button side by side.
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Status(model, object_, analysed, Modifier.weight(1f).fillMaxHeight())
                NearMap(model, analysed, peers, aboutName,
                    onText = { aboutName = it },
                    modifier = Modifier.weight(1.15f).fillMaxHeight())
                TalkButton(object_, Modifier.weight(0.8f).fillMaxHeight())
            }
        }
    }
}
