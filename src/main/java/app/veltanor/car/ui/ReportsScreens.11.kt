package app.veltanor.car.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import app.veltanor.car.core.Bidi
import app.veltanor.car.core.CarDocument
import app.veltanor.car.core.HomeLogic
import app.veltanor.car.core.LogIds
import app.veltanor.car.core.ScanReport
import app.veltanor.car.core.ScanState
import app.veltanor.car.core.Vehicle
import kotlinx.coroutines.delay

// Saves the edited document, creating it for the vehicle when it is new, and returns to the document list.
// Empty reference and note fields are stored as null.
private fun saveEditedDocument(
    beforeSave: () -> Unit,
    model: AppViewModel,
    document: CarDocument?,
    vehicle: Vehicle,
    date: String?,
    title: MutableState<String>,
    reference: MutableState<String>,
    note: MutableState<String>,
) {
    // This runs before the title, reference and note states are read, so anything it changes in
    // them is saved.
    beforeSave()
    // A new document gets a random id. The copy below then sets its title, reference, note and
    // date.
    val base = document ?: CarDocument(LogIds.random(), vehicle.id, title.value, null, null, null)
    model.saveDocument(
        base.copy(
            title = title.value,
            reference = reference.value.trim().ifEmpty { null },
            note = note.value.trim().ifEmpty { null },
            date = date,
        )
    )
    model.setOverlay(Overlay.Documents)
}

// Closes the delete confirmation, deletes the document and returns to the document list.
private fun deleteEditedDocument(model: AppViewModel, document: CarDocument, confirmingDelete: MutableState<Boolean>) {
    // The confirmation is cleared first, so it is closed even if the list is shown again.
    confirmingDelete.value = false
    model.deleteDocument(document)
    model.setOverlay(Overlay.Documents)
}

@Composable fun ScanScreen(model: AppViewModel) {
    // Without a car reader the last scan is shown and no scan is started.
    if (!model.readsCar) {
        LastScanScreen(model)
        return
    }
    val palette = LocalPalette.current

    // Keyed on Unit, so the scan starts once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.startScan() }

    // The report is built once the reader has actually answered. Until then
    // there is no list yet — only the statement that the check is running or has failed.
    val snapshot = model.scanSnapshot
    // This stays null until the reader has produced a snapshot.
    val report = snapshot?.let { ScanReport.build(it) }

    // The list reveals one line at a time, 380 ms apart; the count survives configuration changes.
    var revealed by rememberSaveable { mutableIntStateOf(0) }
    // Keyed on whether a report exists, not on the report itself. The report is rebuilt on every
    // recomposition, so keying on it would restart the reveal each time. Each start resets the
    // count to 0 and replays the list.
    LaunchedEffect(report != null) {
        val built = report ?: return@LaunchedEffect
        revealed = 0
        // The delay comes before each line, so the first line appears after 380 ms. A five-line
        // report is fully shown after 1900 ms.
        for (i in built.lines.indices) { delay(380); revealed = i + 1 }
    }
    // With no report this is false. A report with no lines counts as finished at once.
    val finished = report != null && revealed >= report.lines.size
    val warnings = HomeLogic.activeAlerts(model.events)

    OverlayScaffold(stringResource(R.string.scan_title), onBack = { model.setOverlay(null) }, trailing = {
        // Scans read from the emulator are marked as such.
        if (snapshot?.emulator == true) SimBadge()
    }) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            OdoCard(Modifier.weight(1.25f).fillMaxHeight()) {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    if (report == null) {
                        Text(stringResource(if (model.scanFailed) R.string.scan_failed else R.string.scan_running), style = Type.section)
                    }
                    report?.lines?.take(revealed)?.forEach { line ->
                        val (bg, fg) = when (line.state) {
                            ScanState.OK -> palette.accentSurface to palette.onAccentSurface
                            ScanState.ATTENTION -> severityColors("check_soon", palette.night)
                            else -> lerp(palette.card, palette.text, 0.1f) to palette.text
                        }
                        Row(
                            Modifier.fillMaxWidth().clip(boxShape(18.dp)).background(lerp(palette.card, palette.text, 0.05f)).padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Text(stringResource(groupLabel(line.group)), style = Type.body)
                                // OK lines show the values read; ATTENTION lines list the codes and signals found.
                                val fact = when (line.state) {
                                    ScanState.OK -> scanFacts(model, line.group)
                                    // Codes are wrapped left-to-right so they keep their character
                                    // order inside right-to-left text. Items are joined with the
                                    // Arabic comma.
                                    ScanState.ATTENTION -> (line.codes.map { Bidi.ltr(it) } + line.signals.map { signalTitle(model, it) }).joinToString("، ")
                                    else -> null
                                }
                                // States other than OK and ATTENTION, and OK groups with no facts,
                                // show no second line.
                                if (!fact.isNullOrBlank()) Muted(fact)
                            }
                            Badge(stringResource(when (line.state) {
                                ScanState.OK -> R.string.scan_state_ok; ScanState.ATTENTION -> R.string.scan_state_attention; ScanState.NEEDS_CONSENT -> R.string.vl_access_consent; ScanState.LOCKED -> R.string.vl_access_manufacturer; ScanState.NOT_REPORTED -> R.string.vl_access_not_reported
                            }), bg, fg)
                        }
                    }
                }
            }
            OdoCard(Modifier.weight(1f).fillMaxHeight()) {
                Column(Modifier.fillMaxSize()) {
                    if (report != null) {
                        // The vehicle id may be null when no vehicle is selected.
                        ScanIntake(model.selectedVehicle?.id, report, model = model)
                        Spacer(Modifier.height(10.dp))
                    }
                    // Recording is offered once, after the whole list has been revealed.
                    val onRecord = model.events.count { it.signature == "m:scan" }
                    if (report != null && onRecord == 0 && finished) {
                        SecondaryButton(stringResource(R.string.scan_record), { model.recordScan() }, Modifier.fillMaxWidth())
                    } else {
                        // "Remembered" appears only when a report exists and a scan is already
                        // recorded. Otherwise the text says recording comes later.
                        Muted(if (report != null && onRecord > 0) stringResource(R.string.scan_record_remembered) else stringResource(R.string.scan_record_later))
                    }
                    SecondaryButton(stringResource(R.string.scan_rerun), { model.startScan() }, Modifier.fillMaxWidth())
                    SecondaryButton(stringResource(R.string.scan_again), { model.setOverlay(Overlay.Voice) }, Modifier.fillMaxWidth())
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        OdoCard(Modifier.fillMaxSize()) {
                            val modifier = Modifier.fillMaxWidth()
                            val horizontalArrangement = Arrangement.spacedBy(8.dp)
                            Column(modifier, verticalArrangement = horizontalArrangement) {
                                SectionTitle(stringResource(R.string.log_table_title))
                                if (warnings.isEmpty()) Muted(stringResource(R.string.log_warnings_none)) else warnings.forEach { alert ->
                                    LabelledRow(alert.title, Reg.date.format(alert.date))
                                }
                                SecondaryButton(stringResource(R.string.log_open_legacy_log), { model.setOverlay(Overlay.LegacyLog) }, Modifier.fillMaxWidth())
                            }
                        }
                    }
                }
            }
        }
    }
}
