package app.veltanor.car.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import app.veltanor.car.core.Bidi
import app.veltanor.car.core.FuelStats
import app.veltanor.car.core.SpendBucket
import app.veltanor.car.core.SpendGrouping
import java.time.LocalDate

private fun groupingOf(state: MutableState<SpendGrouping>) = state.value

private fun rangeOf(state: MutableState<String>) = state.value

private fun fromOf(state: MutableState<String>) = state.value

private fun toOf(state: MutableState<String>) = state.value

// Label of one spend bucket, formatted for the selected grouping.
@Composable
private fun financeLabel(grouping: MutableState<SpendGrouping>, b: SpendBucket): String =
    when (groupingOf(grouping)) {
        // Year and zero-padded month, so a bucket starting 2024-03-01 reads "2024/03".
        SpendGrouping.MONTH -> Bidi.ltr("%d/%02d".format(b.start.year, b.start.monthValue))
        // Week buckets show start and end; a date Fmt.date cannot format becomes an empty string
        // here.
        SpendGrouping.WEEK -> stringResource(
            R.string.fin_period,
            Fmt.date(b.start.toString()) ?: "",
            Fmt.date(b.end.toString()) ?: "",
        )
        // Unlike week labels, a day that Fmt.date cannot format falls back to the raw ISO date.
        SpendGrouping.DAY -> Fmt.date(b.start.toString()) ?: b.start.toString()
    }

@Composable
private fun ColumnScope.financeColumnContent(
    range: MutableState<String>,
    fromStr: MutableState<String>,
    toStr: MutableState<String>,
    rangeCustomStart: LocalDate?,
    rangeCustomEnd: LocalDate?,
    realStartDate: LocalDate,
    showFuel: Boolean,
    fuel: FuelStats?,
    grouping: MutableState<SpendGrouping>,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start,
    ) {
        Muted(stringResource(R.string.fin_grouping))
        RowSpaced {
            Chip(stringResource(R.string.fin_group_day), groupingOf(grouping) == SpendGrouping.DAY) { setGrouping(grouping, SpendGrouping.DAY) }
            Chip(stringResource(R.string.fin_group_week), groupingOf(grouping) == SpendGrouping.WEEK) { setGrouping(grouping, SpendGrouping.WEEK) }
            Chip(stringResource(R.string.fin_group_month), groupingOf(grouping) == SpendGrouping.MONTH) { setGrouping(grouping, SpendGrouping.MONTH) }
        }
        Muted(stringResource(R.string.fin_range))
        // Range keys are plain strings ("7d", "30d", "6m", "year", "custom"), matched exactly; any
        // other value leaves every range chip unselected.
        RowSpaced { Chip(stringResource(R.string.fin_range_7), rangeOf(range) == "7d") { setRange(range, "7d") }; Chip(stringResource(R.string.fin_range_30), rangeOf(range) == "30d") { setRange(range, "30d") } }
        RowSpaced { Chip(stringResource(R.string.fin_range_6m), rangeOf(range) == "6m") { setRange(range, "6m") }; Chip(stringResource(R.string.fin_range_year), rangeOf(range) == "year") { setRange(range, "year") } }
        Chip(stringResource(R.string.fin_range_custom), rangeOf(range) == "custom") { setRange(range, "custom") }
        // The from/to fields show only for "custom"; their text is not cleared here when another
        // range is picked.
        if (rangeOf(range) == "custom") {
            OdoField(fromOf(fromStr), { setFrom(fromStr, it) }, stringResource(R.string.fin_from), keyType = KeyboardType.Number)
            OdoField(toOf(toStr), { setTo(toStr, it) }, stringResource(R.string.fin_to), keyType = KeyboardType.Number)
            // The hint appears while either custom bound is null, with realStartDate in it.
            if (rangeCustomStart == null || rangeCustomEnd == null) Text(stringResource(R.string.record_date_invalid, Bidi.ltr(realStartDate.toString())), style = Type.small)
        }
        if (showFuel) Muted(stringResource(R.string.fuel_title))
        // When showFuel is false, neither the figure nor the needs-data hint is shown.
        when {
            !showFuel -> Unit
            fuel != null -> {
                // Consumption is shown with one decimal place.
                Text(stringResource(R.string.fuel_value, Fmt.number(fuel.litersPer100Km, 1)), style = Type.title)
                Muted(stringResource(R.string.fuel_basis, Fmt.number(fuel.distanceKm)))
            }
            else -> Muted(stringResource(R.string.fuel_needs_data), style = Type.body)
        }
        Muted(stringResource(R.string.fin_intro))
    }
}
