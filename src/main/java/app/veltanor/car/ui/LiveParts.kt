/*
 * Builds the Compose pieces that show live vehicle alerts and readings and the shift fare strip.
 * liveAlertText turns a LiveAlert into a localized sentence, and LiveWarning puts that sentence on
 * a background colored by the alert's urgency. LiveGlance shows coolant and voltage figures and
 * passes its reading's worst alert to LiveWarning. ShiftStrip reads the view model's shift state
 * and sends fare taps back through vm.addFare.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import app.veltanor.car.core.Bidi
import app.veltanor.car.core.LiveAlert
import app.veltanor.car.core.LiveReading
import kotlin.math.roundToInt

@Composable
fun liveAlertText(a: LiveAlert): String {
    // A null value shows as "—" in every format below rather than failing.
    val v = a.value
    // Temperatures are rounded to whole degrees, so 97.6 becomes "98 °C".
    val tC = Bidi.ltr("${v?.roundToInt() ?: "—"} °C")
    // Voltage is not rounded, so 12.4 shows as "12.4 V".
    val volt = Bidi.ltr("${v ?: "—"} V")
    // The alert's kind string chooses the message. Any unmatched kind falls back to showing the
    // alert's code, which is empty when the code is null.
    return when (a.kind) {
        "coolant" -> stringResource(if (a.urgent) R.string.live_a_coolant_urgent else R.string.live_a_coolant, tC)
        "fuel_low" -> stringResource(R.string.live_a_fuel, Bidi.ltr("${v?.roundToInt() ?: "—"}%"))
        "volt_low" -> stringResource(R.string.live_a_volt_low, volt)
        "volt_high" -> stringResource(R.string.live_a_volt_high, volt)
        "speed" -> stringResource(R.string.live_a_speed, Bidi.ltr("${v?.roundToInt() ?: "—"}") + " " + stringResource(R.string.live_kmh))
        "oil" -> stringResource(R.string.live_a_oil, tC)
        "coolant_fast" -> stringResource(R.string.live_a_fast, tC)
        else -> stringResource(R.string.live_a_code, Bidi.ltr(a.code ?: ""))
    }
}

@Composable
fun LiveWarning(a: LiveAlert, modifier: Modifier = Modifier, big: Boolean = false) {
    val p = LocalPalette.current
    val urgent = a.urgent
    // An urgent alert gets the "stop_safely" severity. Every other alert gets "urgent".
    val urgency = if (urgent) "stop_safely" else "urgent"
    val (bg, fg) = severityColors(urgency, p.night)
    // The 20dp side padding is fixed, while big raises the vertical padding from 8dp to 14dp.
    Box(
        modifier.clip(RoundedCornerShape(20.dp)).background(bg)
            .padding(horizontal = 20.dp, vertical = if (big) 14.dp else 8.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // The text is capped at two lines.
        Text(
            liveAlertText(a), color = fg, style = if (big) Type.title else Type.body,
            textAlign = TextAlign.Center, maxLines = 2, modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
fun LiveGlance(r: LiveReading) {
    val p = LocalPalette.current
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Two figure/label columns sit 48dp apart: coolant rounded with a degree sign, and voltage
        // as its raw number.
        Row(horizontalArrangement = Arrangement.spacedBy(48.dp), verticalAlignment = Alignment.Top) {
            listOf(
                (r.coolant?.let { Bidi.ltr("${it.roundToInt()}°") } ?: "—") to stringResource(R.string.live_heat),
                (r.volt?.let { Bidi.ltr("$it") } ?: "—") to stringResource(R.string.live_volt),
            ).forEach { (v, k) ->
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    Text(v, style = Type.display, color = p.title, maxLines = 1)
                    Text(k, style = Type.section, color = p.muted, maxLines = 1)
                }
            }
        }
        // The badge appears only when the reading is simulated.
        if (r.simulated) SimBadge()
        // Only the reading's worst alert is shown, in big style at 80% of the width. Nothing
        // appears when worst is null.
        r.worst?.let { LiveWarning(it, Modifier.fillMaxWidth(0.8f), big = true) }
    }
}

/** Shift mode: pocket, fares, paused state, and one-tap buttons for the usual fares. */
@Composable
fun ShiftStrip(vm: AppViewModel, modifier: Modifier) {
    // With no active shift the strip composes nothing.
    val shift = vm.shift ?: return
    val p = LocalPalette.current
    Row(
        modifier.tinted(p, boxShape(28.dp)).padding(horizontal = 18.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column(Modifier.weight(1f)) {
            // The first line shows the paused or pocket label, then the fare count.
            Muted(
                (if (shift.paused) stringResource(R.string.sh_paused) else stringResource(R.string.sh_pocket)) +
                    " · " + stringResource(R.string.sh_fares, Fmt.number(shift.fares.toDouble())),
                maxLines = 1,
            )
            // The pocket total shows with its currency. A negative pocket takes the urgent
            // foreground color instead of the normal text color.
            Text(
                Bidi.ltr("${Fmt.number(shift.pocket)} ${shift.currency}"),
                style = Type.title, maxLines = 1, overflow = TextOverflow.Ellipsis,
                color = if (shift.pocket < 0) severityColors("urgent", p.night).first else p.text,
            )
        }
        // Each usual fare gets its own button, and a tap adds that fare through vm.addFare. The
        // button's content description is the localized "add" label, not the visible "+amount"
        // text. Its minimum height is 60dp.
        vm.usualFares().forEach { f ->
            val label = stringResource(R.string.sh_add, Fmt.number(f.toDouble()))
            Box(
                Modifier
                    .clip(RoundedCornerShape(22.dp))
                    .background(p.raised)
                    .clickable(role = Role.Button) { vm.addFare(f) }
                    .semantics { contentDescription = label }
                    .heightIn(min = 60.dp)
                    .padding(horizontal = 16.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(Bidi.ltr("+${Fmt.number(f.toDouble())}"), style = Type.section, color = p.title, maxLines = 1)
            }
        }
    }
}
