package app.veltanor.car.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import app.veltanor.car.core.HomeLogic
import app.veltanor.car.core.ScreenTool

/** Screen shown while driving: live values, pending update note, active alerts and the walkie button. */
@Composable
fun RestrictedScreen(vm: AppViewModel) {
    val c = LocalPalette.current
    val alerts = HomeLogic.activeAlerts(vm.events)
    Column(
        Modifier.fillMaxSize().ground(c).padding(48.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Logo(size = 64.dp)
        Text(stringResource(R.string.restricted_title), style = Type.display, textAlign = TextAlign.Center)
        val live = vm.live
        // An update is waiting; it can only be applied once the car is parked.
        val updatePending = vm.mustUpdateTo != null
        if (live != null) {
            LiveGlance(live)
        } else if (!updatePending) {
            Text(
                stringResource(R.string.restricted_body), color = c.muted, style = Type.title,
                textAlign = TextAlign.Center,
            )
        }
        if (updatePending) {
            Text(
                stringResource(R.string.upd_when_parked), color = c.muted, style = Type.section,
                textAlign = TextAlign.Center,
            )
        }
        if (alerts.isEmpty()) {
            Text(stringResource(R.string.restricted_no_alerts), color = c.muted, style = Type.section)
        } else {
            // Badge colours follow the single highest urgency among the active alerts, not the
            // number of alerts.
            val (bg, fg) = severityColors(HomeLogic.highestUrgency(alerts), c.night)
            Box(
                Modifier.clip(RoundedCornerShape(20.dp)).background(bg)
                    .padding(horizontal = 32.dp, vertical = 16.dp)
            ) {
                // The count is passed twice: once to pick the plural form and once as the format
                // argument.
                Text(
                    pluralStringResource(R.plurals.alerts_active_count, alerts.size, alerts.size),
                    color = fg, style = Type.title,
                )
            }
        }
        // Called before the condition so the remembered walkie state keeps its slot across
        // recompositions.
        val walkie = rememberWalkie()
        // The button needs both the walkie switched on and this screen allowed to show the walkie
        // tool.
        if (walkie.optBoolean("on") && vm.shows(ScreenTool.WALKIE)) {
            TalkButton(walkie, Modifier.fillMaxWidth(0.6f).height(200.dp))
        }
    }
}
