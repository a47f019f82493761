package app.veltanor.car.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import app.veltanor.car.core.Radar
import app.veltanor.car.core.RadarNote
import app.veltanor.walkie.Spot
import org.json.JSONObject

/** Le radar, en un mot. */
@Composable
private fun RadarNote.radarNote(count: Int): String = when (this) {
    RadarNote.NEEDS -> stringResource(R.string.wk_map_needs)
    RadarNote.WAIT -> stringResource(R.string.wk_map_wait)
    RadarNote.OFF -> stringResource(R.string.wk_map_off)
    // Only HIDDEN and OTHERS use the count. Both receive the hidden number, not the number of
    // spots.
    RadarNote.HIDDEN -> stringResource(R.string.wk_map_hidden, count)
    RadarNote.OTHERS -> stringResource(R.string.wk_map_others, count)
    RadarNote.EMPTY -> stringResource(R.string.wk_map_empty)
}

@Composable
private fun Spot.spotName(collision: org.json.JSONObject?): String = when {
    // The car name wins. The collision name is used only when the car name is empty, and a missing
    // key yields "", which falls through to the anonymous label.
    car.isNotEmpty() -> car
    (collision?.optString("name") ?: "").isNotEmpty() -> collision?.optString("name") ?: ""
    else -> stringResource(R.string.wk_anon)
}

/** Encart radar « qui est autour de toi ». */
@Composable
private fun NearMap(
    model: AppViewModel,
    visible: Boolean,
    collisions: Map<String, org.json.JSONObject>,
    myId: String?,
    onPing: (String) -> Unit,
    modifier: Modifier,
) {
    val palette = localPalette.current
    val near = model.walkieNear
    val shown = model.walkieShow == true
    // Spots are listed only when showing is on and a result exists. Otherwise the list stays empty
    // even if near holds spots, which hides the sweep and the rows.
    val spots = if (shown && near != null) {
        near.spots ?: emptyList()
    } else {
        emptyList<app.veltanor.walkie.Spot>()
    }
    // The hidden count is read even when showing is off, so the note can still report it. A
    // missing result counts as zero.
    val hidden = near?.hidden ?: 0
    // Sélection orchestrée par Radar.note.
    val noteId = Radar.note(visible, near != null, shown, spots.size, hidden)
    val stable = spots
    OdoCard(
        modifier = modifier,
        padding = androidx.compose.foundation.layout.PaddingValues(16.dp),
    ) {
        OdoText(stringResource(R.string.wk_map_title), style = OdoTextStyle.Tag)
        val note = noteId.radarNote(hidden)
        OdoText(
            note,
            style = OdoTextStyle.Small,
            color = palette.textTertiary,
            modifier = Modifier.padding(top = 5.dp, bottom = 8.dp),
        )
        when {
            // The "seen" message needs both no spots and an EMPTY note. Any other note with no
            // spots shows the header alone.
            stable.isEmpty() && noteId == RadarNote.EMPTY ->
                OdoText(
                    stringResource(R.string.wk_map_seen),
                    style = OdoTextStyle.Body,
                    color = palette.textSecondary,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 18.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                )
            stable.isEmpty() -> Unit // en-tête seul
            else -> RadarSweep(spots = stable, id = myId)
        }
        if (stable.isNotEmpty()) {
            androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
            stable.forEach { sp ->
                RadarLine(
                    dist = "○ ${Radar.dist(sp.d)}",
                    name = sp.spotName(collisions[sp.to]),
                    sub = stringResource(R.string.wk_map_line_sub, Radar.ago(sp.at)),
                    tag = if (sp.online) stringResource(R.string.wk_map_online) else null,
                    ping = stringResource(R.string.wk_map_ping),
                    locked = sp.locked,
                    selfSpot = sp.to == myId,
                    onPing = { onPing(sp.to) },
                )
            }
        }
    }
}
