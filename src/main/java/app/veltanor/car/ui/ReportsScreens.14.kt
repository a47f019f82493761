package app.veltanor.car.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.veltanor.car.R
import app.veltanor.car.core.SignalGroup

// One-line summary of the last scan's readings for a signal group, or null when there is nothing to show.
@Composable
private fun scanFacts(model: AppViewModel, group: SignalGroup): String? {
    // Without a snapshot every group returns null.
    val s = model.scanSnapshot ?: return null
    return when (group) {
        SignalGroup.ODOMETER -> s.odometerKm?.let { stringResource(R.string.reading_odometer, Fmt.number(it)) }
        SignalGroup.FAULT_CODES -> stringResource(R.string.scan_no_codes)
        // Yields an empty string, not null, when fuel, charge and range are all missing.
        SignalGroup.ENERGY -> listOfNotNull(
            s.fuelPercent?.let { stringResource(R.string.reading_fuel, Fmt.number(it)) },
            s.socPercent?.let { stringResource(R.string.reading_soc, Fmt.number(it)) },
            s.rangeKm?.let { stringResource(R.string.reading_range, Fmt.number(it)) },
        ).joinToString(" · ")
        // An empty pressure map gives null; otherwise pressures are joined in the map's iteration
        // order.
        SignalGroup.TIRES -> s.tirePressuresKpa.takeIf { it.isNotEmpty() }?.let {
            stringResource(R.string.vl_tires, it.values.joinToString(" · ") { kpa -> Fmt.number(kpa) })
        }
        else -> null
    }
}
