package app.veltanor.car.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import app.veltanor.car.core.ScanState
import kotlinx.coroutines.delay

@Composable
fun ScanScreen(model: AppViewModel) {
    val palette = LocalOdoPalette.current
    val report = model.scanReport
    val scanDone = model.scanState == ScanState.DONE
    val activeEvents = model.activeEvents

    var animation by remember { mutableIntStateOf(0) }
    // Keyed on scanState, so any state change cancels this loop at its delay and starts a new
    // effect. The counter cycles 0, 1, 2, 3 every 550 ms only while scanning.
    LaunchedEffect(model.scanState) {
        if (model.scanState == ScanState.SCANNING) {
            while (true) {
                animation = (animation + 1) % 4
                delay(550)
            }
        }
    }

    Column(Modifier.fillMaxSize().background(palette.bg).systemBarsPadding().padding(horizontal = 24.dp, vertical = 18.dp)) {
        ScreenHeading(
            title = "Scan the whole service network",
            kicker = "Passive diagnostics",
            onBack = {
                model.setTab(Tab.HOME)
                model.setOverlay(null)
            },
        )

        OdoCard {
            // The scrolling column takes the card's remaining height, which keeps the buttons
            // below it in view.
            Column(
                Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The summary needs both a finished state and a report. Otherwise only the intro
                // text is shown.
                if (scanDone && report != null) {
                    // The count is passed twice: once to choose the plural form and once as the
                    // format argument. Zero uses a separate "clear" string.
                    Text(
                        if (report.attention > 0) pluralStringResource(R.plurals.scan_summary_attention, report.attention, report.attention)
                        else stringResource(R.string.scan_summary_clear),
                        style = Type.title,
                    )

                    if (report.locked > 0) {
                        Text(pluralStringResource(R.plurals.scan_summary_locked, report.locked, report.locked), style = Type.body)
                    }
                    if (report.lines.any { it.state == ScanState.NEEDS_CONSENT }) {
                        Text(stringResource(R.string.scan_needs_consent), style = Type.body)
                    }
                    // Shown when no head-unit vehicle is bound.
                    if (model.headUnitVehicle == null) {
                        Muted(stringResource(R.string.vl_not_bound_note), style = Type.body)
                    }
                } else {
                    Muted(stringResource(R.string.scan_intro), style = Type.body)
                }

                LastScanLines(model)

                if (activeEvents.isNotEmpty()) {
                    Muted(pluralStringResource(R.plurals.alerts_active_count, activeEvents.size, activeEvents.size))
                    // Only the first three alerts are listed here
                    activeEvents.take(3).forEach { event ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clip(boxShape(16.dp))
                                .background(lerp(palette.card, palette.text, 0.06f))
                                .clickable { model.setOverlay(Overlay.EventDetail(event.id)) }
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The explanation may be null, and eventTitle then receives a null
                            // title.
                            val explanation = model.explanationFor(event.explanation)
                            Text(eventTitle(event, explanation?.title), Modifier.weight(1f), style = Type.body, maxLines = 1)
                            if (event.simulated) SimBadge()
                        }
                    }
                }
            }

            RowSpaced {
                OdoButton(stringResource(R.string.scan_again), {
                    // Restart the counter from 0 so the next scanning cycle begins at the first
                    // step.
                    animation = 0
                    model.startScan()
                }, enabled = scanDone || model.scanFailed)
                // Clear the overlay first so the code tab is not hidden behind it.
                OdoButton(stringResource(R.string.scan_enter_code), {
                    model.setOverlay(null)
                    model.setTab(Tab.CODE)
                }, primary = false)
            }

            OdoButton(stringResource(R.string.vl_open), { model.setOverlay(Overlay.VehicleLink) }, modifier = Modifier.fillMaxWidth(), primary = false)
        }
    }
}
