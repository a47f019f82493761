package app.veltanor.car.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import app.veltanor.car.core.Bidi
import app.veltanor.car.core.CodeLookup
import app.veltanor.car.core.SignalGroup
import app.veltanor.car.core.VehicleContext
import app.veltanor.car.core.VehicleRules

/** Last scan detail for the active vehicle. */
@Composable private fun LastScanScreen(model: AppViewModel) {
    OverlayScaffold(stringResource(R.string.scan_last_action), { model.setOverlay(null) }) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            OdoCard(Modifier.fillMaxWidth()) { LastScanLines(model) }
            OdoCard(Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.scan_last_data_note), style = Type.note)
            }
        }
    }
}

@Composable private fun LastScanLines(model: AppViewModel) {
    // Null when there is no active vehicle or it has never been scanned; both show the
    // never-scanned text.
    val s = model.activeVehicle?.lastScan
    if (s == null) {
        Text(stringResource(R.string.scan_never), style = Type.section)
        return
    }
    RowSpaced {
        val who = s.centerName ?: stringResource(R.string.scan_by_phone)
        // A null relative time shows a dash.
        Text(stringResource(R.string.scan_last_by, who, relTime(s.at) ?: "—"), style = Type.section)
        if (s.simulated) SimBadge()
    }
    // Order matters: any codes win; an empty list means none were found only when the car
    // answered, otherwise it means no answer.
    val codes = when {
        // Each code goes through Bidi.ltr before joining with the Arabic comma.
        s.codes.isNotEmpty() -> s.codes.joinToString("، ") { Bidi.ltr(it) }
        s.answered -> stringResource(R.string.scan_found_none)
        else -> stringResource(R.string.scan_no_answer)
    }
    Text(codes, style = Type.title)
    // lampOn is nullable; null and false both show nothing.
    if (s.lampOn == true) Text(stringResource(R.string.scan_lamp_on), style = Type.body)
}

private fun groupLabel(g: SignalGroup): Int = when (g) {
    SignalGroup.FAULT_CODES -> R.string.vl_group_faults
    SignalGroup.ENERGY -> R.string.vl_group_energy
    SignalGroup.TIRES -> R.string.vl_group_tires
    SignalGroup.ENGINE -> R.string.vl_group_engine
    SignalGroup.ODOMETER -> R.string.vl_group_odometer
    SignalGroup.IDENTITY -> R.string.vl_this_car
}

@Composable private fun signalTitle(model: AppViewModel, code: String): String {
    // Signals without a mapped fault code are shown as-is
    val mapped = VehicleRules.CODES[code] ?: return Bidi.ltr(code)
    val cat = model.catalog
    // The head-unit vehicle takes precedence for context. Without an explanation title, the mapped
    // code is shown, not the raw signal code.
    return CodeLookup.lookup(cat, mapped, "screen_alert",
        VehicleContext.of(cat, model.headUnitVehicle ?: model.activeVehicle),
        null, model.language).explanation?.title ?: Bidi.ltr(mapped)
}
