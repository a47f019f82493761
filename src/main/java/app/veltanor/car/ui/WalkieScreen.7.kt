package app.veltanor.car.ui

import androidx.annotation.StringRes
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import app.veltanor.car.core.Radar
import app.veltanor.walkie.Spot
import org.json.JSONObject
import kotlin.math.cos
import kotlin.math.sin

private fun DrawScope.drawRadar(
    maxRange: Float,
    palette: OdoPalette,
    measurer: TextMeasurer,
    centerLabel: String,
    centerLabelStyle: TextStyle,
    spots: List<Spot>,
    selectedId: String?,
    talkingMap: Map<String, JSONObject>,
    talking: Color,
    ringLabels: List<String>,
    ringLabelStyle: TextStyle,
) {
    val c = center
    // The glow reaches this far past the outer ring.
    val axis = 14.dp.toPx()

    // A glow that fades out just past the outer ring.
    drawCircle(
        brush = Brush.radialGradient(
            0.0f to palette.vivid.copy(alpha = 0.16f),
            0.78f to palette.vivid.copy(alpha = 0.05f),
            1.0f to palette.vivid.copy(alpha = 0.0f),
            center = c,
            radius = maxRange + axis,
        ),
        center = c,
        radius = maxRange + axis,
    )

    // Cross hairs through the centre, 1dp wide.
    drawLine(
        color = palette.hair,
        start = c - Offset(0f, maxRange),
        end = c + Offset(0f, maxRange),
        strokeWidth = 1.dp.toPx(),
    )
    drawLine(
        color = palette.hair,
        start = c - Offset(maxRange, 0f),
        end = c + Offset(maxRange, 0f),
        strokeWidth = 1.dp.toPx(),
    )

    // One ring per range; the outermost one is drawn stronger.
    Radar.RINGS.forEachIndexed { i, ring ->
        val outer = i == Radar.RINGS.lastIndex
        val r = maxRange * Radar.reach(ring)
        drawCircle(
            color = palette.vivid.copy(alpha = if (outer) 0.6f else 0.34f),
            center = c,
            radius = r,
            style = Stroke(width = (if (outer) 2 else 1).dp.toPx()),
        )

        // The ring's distance label, set on the ring itself.
        val placed = measurer.measure(ringLabels[i], ringLabelStyle)
        // Each ring's label is centred on the ring at 0.6 rad from straight down (sin gives x, cos
        // gives y, and y grows downward), then nudged 9dp lower. With r = 100px that point is
        // about (56, 83) from the centre, below and to the right.
        drawText(
            placed,
            topLeft = c + Offset(
                r * sin(0.6f) - placed.size.width / 2f,
                r * cos(0.6f) - placed.size.height / 2f + 9.dp.toPx(),
            ),
        )
    }

    // The centre label, set above the outer ring.
    val placedName = measurer.measure(centerLabel, centerLabelStyle)
    // The label's bottom edge sits 1dp above the top of the outer ring.
    drawText(
        placedName,
        topLeft = Offset(
            c.x - placedName.size.width / 2f,
            c.y - maxRange - placedName.size.height - 1.dp.toPx(),
        ),
    )

    // Spots, placed by measured distance and compass bearing.
    spots.forEach { spot ->
        val (dx, dy) = Radar.place(spot.metres, spot.bearing, maxRange)
        val posn = c + Offset(dx, dy)
        val selected = selectedId == spot.id
        if (selected) {
            // The halo is drawn before the dot so the dot sits on top of it.
            drawCircle(palette.action.copy(alpha = 0.28f), radius = 14.dp.toPx(), center = posn)
        }
        // A spot with no map entry, or with no "talking" flag, counts as silent: optBoolean gives
        // false and the null check gives false.
        val isTalking = talkingMap[spot.id]?.optBoolean("talking") == true
        drawCircle(
            if (isTalking) talking else palette.vivid,
            radius = (if (selected) 8 else 6).dp.toPx(),
            center = posn,
        )
    }

    // The car, at the centre.
    drawCircle(palette.vivid.copy(alpha = 0.3f), radius = 22.dp.toPx(), center = c)
    // Drawn largest first; each smaller circle covers the middle of the one before it.
    drawCircle(palette.vivid, radius = 15.dp.toPx(), center = c)
    drawCircle(palette.onVivid, radius = 5.dp.toPx(), center = c)
}

/** Tapping a dot selects it; tapping the selected one again lets go. */
private fun spotTapped(
    selected: Boolean,
    spot: Spot,
    onSelect: (spot: String?) -> Unit,
) = onSelect(if (selected) null else spot.id)

/** The state hint's wording. */
@StringRes
private fun stateText(state: String?): Int = when (state) {
    // No state or an empty one asks for an account. Any state not listed falls to "unsupported".
    null, ""        -> R.string.wk_st_account
    "on"            -> R.string.wk_st_on
    "off", "no_wifi" -> R.string.wk_st_off
    "no_permission" -> R.string.wk_st_permission
    "no_location"   -> R.string.wk_st_location
    "searching"     -> R.string.wk_st_searching
    "no_internet"   -> R.string.wk_st_internet
    "bt_off"        -> R.string.wk_st_bt_off
    else            -> R.string.wk_st_unsupported
}
