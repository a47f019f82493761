package app.veltanor.car.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import app.veltanor.car.core.Fuel
import app.veltanor.car.core.ScreenTool
import app.veltanor.car.core.SpendGrouping
import app.veltanor.car.core.SpendReports
import java.time.LocalDate

/** Finance: spend breakdown per currency. */
@Composable
fun FinanceScreen(model: AppViewModel) {
    val palette = LocalPalette.current
    // Every range ends at this value, and it is read again on each recomposition.
    val today = LocalDate.now()
    val grouping = rememberSaveable { mutableStateOf(SpendGrouping.MONTH) }
    // The period presets give the range; "custom" uses the custom pair.
    val days = rememberSaveable { mutableStateOf("6m") }
    // The default custom pair matches the "30d" preset, 29 days back plus today. Dates are kept as
    // ISO strings so rememberSaveable can restore them and the user can edit them as text.
    val customFrom = rememberSaveable { mutableStateOf(today.minusDays(29).toString()) }
    val customTo = rememberSaveable { mutableStateOf(today.toString()) }
    // Text that does not parse as an ISO date gives null instead of throwing; the "custom" branch
    // then uses today for that end, so a half-typed field still yields a valid range.
    val parsedFrom = runCatching { LocalDate.parse(customFrom.value.trim()) }.getOrNull()
    val parsedTo = runCatching { LocalDate.parse(customTo.value.trim()) }.getOrNull()
    // Unknown keys fall to the six-month preset: on the 20th of a month it starts on the 1st five
    // months back, so six calendar months including the current partial one. "7d" and "30d"
    // subtract one less than their length because both ends are inclusive.
    val (from, to) = when (days.value) {
        "7d" -> today.minusDays(6) to today
        "30d" -> today.minusDays(29) to today
        "year" -> today.withDayOfYear(1) to today
        "custom" -> (parsedFrom ?: today) to (parsedTo ?: today)
        else -> today.minusMonths(5).withDayOfMonth(1) to today
    }
    val report = SpendReports.build(model.records, from, to, grouping.value, model.expenses)
    val readings = Fuel.stats(model.expenses)
    // The active variant's powertrain takes priority over the vehicle's snapshot. If both are null
    // the comparison is true, so fuel stays available when the powertrain is unknown.
    val hasCombustionTank = (model.activeVariant?.powertrain
        ?: model.activeVehicle?.variantSnapshot?.powertrain) != "bev"
    OverlayScaffold(stringResource(R.string.fin_title), { model.overlay = null }, {
        if (model.shows(ScreenTool.EXPENSES)) {
            OdoButton(stringResource(R.string.exp_add), { model.overlay = Overlay.AddExpense("other") }, primary = false)
        }
        // BEVs have no fuel, so the fuel quick action is hidden for them.
        if (hasCombustionTank && model.shows(ScreenTool.FUEL)) {
            OdoButton(stringResource(R.string.exp_add_fuel), { model.overlay = Overlay.AddExpense("fuel") })
        }
    }) {
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Left: period selectors, grouping and fuel stats.
            OdoCard(Modifier.weight(0.9f).fillMaxHeight()) {
                FinanceSummaryCard(days, customFrom, customTo, parsedFrom, parsedTo, today, hasCombustionTank, readings, grouping, this)
            }
            // Right: per-currency breakdowns and the unpriced count.
            Column(
                Modifier.weight(1.4f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Muted(
                    stringResource(
                        R.string.fin_period,
                        Fmt.date(report.from.toString()) ?: "",
                        Fmt.date(report.to.toString()) ?: "",
                    )
                )
                if (report.currencies.isEmpty()) {
                    EmptyState(
                        "M21.26 6.47Q21.16 6.26 20.98 6.13Q20.79 6 20.55 6Q20.41 6 20.29 6.06Q20.16 6.12 20.06 6.19L16.27 9.68L14.67 9.33L14.32 7.73L17.81 3.94Q17.88 3.84 17.94 3.71Q18 3.59 18 3.45Q18 3.21 17.87 3.02Q17.74 2.84 17.53 2.74Q16.97 2.51 16.32 2.38Q15.68 2.25 15 2.25Q13.59 2.25 12.38 2.79Q11.13 3.3 10.22 4.22Q9.3 5.13 8.79 6.38Q8.25 7.59 8.25 9Q8.25 9 8.25 9Q8.25 9 8.25 9Q8.25 9 8.25 9Q8.25 9 8.25 9Q8.25 9.75 8.4 10.44Q8.55 11.13 8.84 11.77L8.81 11.72L3.16 16.59Q3.16 16.59 3.15 16.61Q3.14 16.62 3.12 16.64Q2.72 17.04 2.48 17.59Q2.25 18.14 2.25 18.75Q2.25 19.99 3.13 20.87Q4.01 21.75 5.25 21.75Q5.86 21.75 6.41 21.52Q6.96 21.28 7.36 20.88Q7.38 20.86 7.39 20.85Q7.41 20.84 7.41 20.84L12.28 15.19Q12.89 15.47 13.58 15.61Q14.27 15.75 15 15.75Q16.41 15.75 17.62 15.23Q18.87 14.7 19.78 13.78Q20.7 12.87 21.21 11.62Q21.75 10.41 21.75 9Q21.75 9 21.75 9Q21.75 9 21.75 9Q21.75 9 21.75 9Q21.75 9 21.75 9Q21.75 8.3 21.62 7.65Q21.49 7.01 21.23 6.42L21.26 6.47ZM15 14.25Q14.3 14.25 13.65 14.07Q13.01 13.9 12.45 13.57L12.47 13.59Q12.38 13.55 12.29 13.52Q12.21 13.5 12.09 13.5Q11.93 13.5 11.78 13.57Q11.62 13.64 11.53 13.76L6.28 19.83Q6.09 20.02 5.82 20.13Q5.55 20.25 5.25 20.25Q4.64 20.25 4.2 19.8Q3.75 19.36 3.75 18.75Q3.75 18.45 3.87 18.18Q3.98 17.91 4.17 17.72L10.24 12.47Q10.36 12.38 10.43 12.22Q10.5 12.07 10.5 11.91Q10.5 11.81 10.48 11.72Q10.45 11.62 10.41 11.53Q10.1 10.99 9.93 10.35Q9.75 9.7 9.75 9Q9.75 7.92 10.15 6.96Q10.57 6 11.29 5.29Q12 4.57 12.96 4.15Q13.9 3.75 15 3.75Q15.23 3.75 15.46 3.77Q15.68 3.8 15.91 3.82H15.87L12.94 6.98Q12.87 7.1 12.81 7.23Q12.75 7.36 12.75 7.5Q12.75 7.55 12.75 7.58Q12.75 7.62 12.77 7.66L13.29 10.12Q13.34 10.34 13.5 10.5Q13.66 10.66 13.88 10.71L16.34 11.23Q16.38 11.25 16.42 11.25Q16.45 11.25 16.5 11.25Q16.64 11.25 16.77 11.19Q16.9 11.13 17.02 11.04L20.18 8.13Q20.2 8.32 20.23 8.54Q20.25 8.77 20.25 9Q20.25 10.08 19.83 11.04Q19.43 12 18.71 12.71Q18 13.43 17.04 13.83Q16.08 14.25 15 14.25Z",
                        stringResource(R.string.fin_empty),
                    )
                }
                // One card per currency, so amounts in different currencies are never summed
                // together.
                report.currencies.forEach { total ->
                    OdoCard(Modifier.fillMaxWidth()) {
                        FinanceCurrencyCard(report, total, palette, grouping, this)
                    }
                }
                // The count is passed twice: once to pick the plural form and once as the format
                // argument. Nothing shows when it is zero.
                if (report.unpriced > 0) {
                    Muted(pluralStringResource(R.plurals.fin_unpriced, report.unpriced, report.unpriced))
                }
            }
        }
    }
}
