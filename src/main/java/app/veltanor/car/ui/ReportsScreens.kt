/*
 * Builds the Compose overlay screens for spending reports, adding an expense, vehicle documents
 * and scan results. FinanceScreen keeps the period and grouping choices in saveable state, turns
 * them into a date range, asks SpendReports for a report, and passes the same state holders to a
 * left control column and to one card per currency. AddExpenseScreen and EditDocumentScreen own
 * their form state and hand the MutableState holders to content functions; on save these build an
 * Expense or CarDocument, send it to the AppViewModel, then pick the next overlay. ScanScreen
 * starts a scan when it enters composition, reveals the report lines on a timer and shows a
 * summary once all lines are visible. When the model does not read the car, it shows the stored
 * last scan instead.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import app.veltanor.car.core.Bidi
import app.veltanor.car.core.CarDocument
import app.veltanor.car.core.CodeLookup
import app.veltanor.car.core.CurrencyReport
import app.veltanor.car.core.DocState
import app.veltanor.car.core.Expense
import app.veltanor.car.core.Fuel
import app.veltanor.car.core.FuelStats
import app.veltanor.car.core.HomeLogic
import app.veltanor.car.core.LogIds
import app.veltanor.car.core.ScanReport
import app.veltanor.car.core.ScanState
import app.veltanor.car.core.ScreenTool
import app.veltanor.car.core.SignalGroup
import app.veltanor.car.core.SpendBucket
import app.veltanor.car.core.SpendGrouping
import app.veltanor.car.core.SpendReport
import app.veltanor.car.core.SpendReports
import app.veltanor.car.core.Vehicle
import app.veltanor.car.core.VehicleContext
import app.veltanor.car.core.VehicleRules
import java.time.LocalDate
import kotlinx.coroutines.delay

/** Finance: spend breakdown per currency. */
@Composable
fun FinanceScreen(model: AppViewModel) {
    // The palette is only passed on to the currency cards, which draw their bars with it.
    val palette = LocalPalette.current
    // Read again on every recomposition; every preset range ends on this day and the invalid-date
    // hint quotes it.
    val today = LocalDate.now()
    // Defaults to monthly buckets, which suits the default six-month range; rememberSaveable keeps
    // the choice across configuration changes.
    val grouping = rememberSaveable { mutableStateOf(SpendGrouping.MONTH) }
    // The period presets give the range; "custom" uses the custom pair.
    val range = rememberSaveable { mutableStateOf("6m") }
    // The custom bounds are kept as raw text so half-typed input survives. This default starts 29
    // days back, so a fresh custom range covers the same 30 inclusive days as the "30d" preset.
    val customFrom = rememberSaveable { mutableStateOf(today.minusDays(29).toString()) }
    val customTo = rememberSaveable { mutableStateOf(today.toString()) }
    // Parsing is repeated on every recomposition. A bound that fails to parse is null here; that
    // null makes the left column show the hint and makes the range fall back to today.
    val parsedFrom = runCatching { LocalDate.parse(customFrom.value.trim()) }.getOrNull()
    val parsedTo = runCatching { LocalDate.parse(customTo.value.trim()) }.getOrNull()
    // Both ends are inclusive. "7d" starts 6 days back, so it spans 7 days. "6m" and any unknown
    // key use the else branch: if today is the 15th, the range starts on the 1st of the month five
    // months earlier, covering six calendar months including the current one. Under "custom" an
    // unparsable bound becomes today, so a blank "from" with a valid "to" of today gives a one-day
    // range.
    val (from, to) = when (range.value) {
        "7d" -> today.minusDays(6) to today
        "30d" -> today.minusDays(29) to today
        "year" -> today.withDayOfYear(1) to today
        "custom" -> (parsedFrom ?: today) to (parsedTo ?: today)
        else -> today.minusMonths(5).withDayOfMonth(1) to today
    }
    // The report is rebuilt on every recomposition from the records and expenses. Its own from/to
    // are what the period label below shows.
    val report = SpendReports.build(model.records, from, to, grouping.value, model.expenses)
    // Fuel stats are computed from all expenses, not only those inside the selected range.
    val readings = Fuel.stats(model.expenses)
    // The powertrain comes from the active variant first, then from the vehicle's snapshot. When
    // both are null the comparison with "bev" is true, so a vehicle with unknown powertrain is
    // treated as having a tank.
    val hasCombustionTank = (model.activeVariant?.powertrain
        ?: model.activeVehicle?.variantSnapshot?.powertrain) != "bev"
    // The trailing block holds the header actions; closing the screen clears the overlay.
    OverlayScaffold(stringResource(R.string.fin_title), { model.overlay = null }, {
        // The general add button opens the expense form preset to the "other" category.
        if (model.shows(ScreenTool.EXPENSES)) {
            OdoButton(stringResource(R.string.exp_add), { model.overlay = Overlay.AddExpense("other") }, primary = false)
        }
        // BEVs have no fuel, so the fuel quick action is hidden for them.
        if (hasCombustionTank && model.shows(ScreenTool.FUEL)) {
            // This action opens the same form preset to "fuel", so the form's title and its liters
            // fields start in fuel mode.
            OdoButton(stringResource(R.string.exp_add_fuel), { model.overlay = Overlay.AddExpense("fuel") })
        }
    }) {
        // Two columns share the width in a 0.9 : 1.4 ratio; each column scrolls on its own.
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Left: period selectors, grouping and fuel stats.
            OdoCard(Modifier.weight(0.9f).fillMaxHeight()) {
                // The already parsed bounds are passed in so the column can show its hint without
                // parsing the text a second time.
                financeColumnContent(range, customFrom, customTo, parsedFrom, parsedTo, today, hasCombustionTank, readings, grouping)
            }
            // Right: per-currency breakdowns and the unpriced count.
            Column(
                Modifier.weight(1.4f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The heading uses the report's own bounds. A date that Fmt.date cannot format
                // shows as an empty string.
                Muted(
                    stringResource(
                        R.string.fin_period,
                        Fmt.date(report.from.toString()) ?: "",
                        Fmt.date(report.to.toString()) ?: "",
                    )
                )
                // No currency with spending in the range means no cards, so this empty state is
                // the only content besides the heading and the unpriced line.
                if (report.currencies.isEmpty()) {
                    EmptyState(
                        "M21.26 6.47Q21.16 6.26 20.98 6.13Q20.79 6 20.55 6Q20.41 6 20.29 6.06Q20.16 6.12 20.06 6.19L16.27 9.68L14.67 9.33L14.32 7.73L17.81 3.94Q17.88 3.84 17.94 3.71Q18 3.59 18 3.45Q18 3.21 17.87 3.02Q17.74 2.84 17.53 2.74Q16.97 2.51 16.32 2.38Q15.68 2.25 15 2.25Q13.59 2.25 12.38 2.79Q11.13 3.3 10.22 4.22Q9.3 5.13 8.79 6.38Q8.25 7.59 8.25 9Q8.25 9 8.25 9Q8.25 9 8.25 9Q8.25 9 8.25 9Q8.25 9 8.25 9Q8.25 9.75 8.4 10.44Q8.55 11.13 8.84 11.77L8.81 11.72L3.16 16.59Q3.16 16.59 3.15 16.61Q3.14 16.62 3.12 16.64Q2.72 17.04 2.48 17.59Q2.25 18.14 2.25 18.75Q2.25 19.99 3.13 20.87Q4.01 21.75 5.25 21.75Q5.86 21.75 6.41 21.52Q6.96 21.28 7.36 20.88Q7.38 20.86 7.39 20.85Q7.41 20.84 7.41 20.84L12.28 15.19Q12.89 15.47 13.58 15.61Q14.27 15.75 15 15.75Q16.41 15.75 17.62 15.23Q18.87 14.7 19.78 13.78Q20.7 12.87 21.21 11.62Q21.75 10.41 21.75 9Q21.75 9 21.75 9Q21.75 9 21.75 9Q21.75 9 21.75 9Q21.75 9 21.75 9Q21.75 8.3 21.62 7.65Q21.49 7.01 21.23 6.42L21.26 6.47ZM15 14.25Q14.3 14.25 13.65 14.07Q13.01 13.9 12.45 13.57L12.47 13.59Q12.38 13.55 12.29 13.52Q12.21 13.5 12.09 13.5Q11.93 13.5 11.78 13.57Q11.62 13.64 11.53 13.76L6.28 19.83Q6.09 20.02 5.82 20.13Q5.55 20.25 5.25 20.25Q4.64 20.25 4.2 19.8Q3.75 19.36 3.75 18.75Q3.75 18.45 3.87 18.18Q3.98 17.91 4.17 17.72L10.24 12.47Q10.36 12.38 10.43 12.22Q10.5 12.07 10.5 11.91Q10.5 11.81 10.48 11.72Q10.45 11.62 10.41 11.53Q10.1 10.99 9.93 10.35Q9.75 9.7 9.75 9Q9.75 7.92 10.15 6.96Q10.57 6 11.29 5.29Q12 4.57 12.96 4.15Q13.9 3.75 15 3.75Q15.23 3.75 15.46 3.77Q15.68 3.8 15.91 3.82H15.87L12.94 6.98Q12.87 7.1 12.81 7.23Q12.75 7.36 12.75 7.5Q12.75 7.55 12.75 7.58Q12.75 7.62 12.77 7.66L13.29 10.12Q13.34 10.34 13.5 10.5Q13.66 10.66 13.88 10.71L16.34 11.23Q16.38 11.25 16.42 11.25Q16.45 11.25 16.5 11.25Q16.64 11.25 16.77 11.19Q16.9 11.13 17.02 11.04L20.18 8.13Q20.2 8.32 20.23 8.54Q20.25 8.77 20.25 9Q20.25 10.08 19.83 11.04Q19.43 12 18.71 12.71Q18 13.43 17.04 13.83Q16.08 14.25 15 14.25Z",
                        stringResource(R.string.fin_empty),
                    )
                }
                // One card per currency; amounts in different currencies are never added together.
                report.currencies.forEach { total ->
                    OdoCard(Modifier.fillMaxWidth()) {
                        financeCardContent(report, total, palette, grouping)
                    }
                }
                // The count of unpriced entries is only shown when it is above zero, with plural
                // wording.
                if (report.unpriced > 0) {
                    Muted(pluralStringResource(R.plurals.fin_unpriced, report.unpriced, report.unpriced))
                }
            }
        }
    }
}

/**
 * These accessors read and write the state holders owned by FinanceScreen. A write triggers
 * recomposition, which rebuilds the report with the new grouping, range or bounds.
 */
private fun groupingOf(state: MutableState<SpendGrouping>) = state.value

private fun rangeOf(state: MutableState<String>) = state.value

private fun fromOf(state: MutableState<String>) = state.value

private fun toOf(state: MutableState<String>) = state.value

private fun setGrouping(state: MutableState<SpendGrouping>, v: SpendGrouping) { state.value = v }

private fun setRange(state: MutableState<String>, v: String) { state.value = v }

private fun setFrom(state: MutableState<String>, v: String) { state.value = v }

private fun setTo(state: MutableState<String>, v: String) { state.value = v }

// Label of one spend bucket, formatted for the selected grouping.
@Composable
private fun financeLabel(grouping: MutableState<SpendGrouping>, b: SpendBucket): String =
    when (groupingOf(grouping)) {
        // Month buckets show year and zero-padded month, so month 3 is written as 03, wrapped with
        // Bidi.ltr.
        SpendGrouping.MONTH -> Bidi.ltr("%d/%02d".format(b.start.year, b.start.monthValue))
        // Week buckets reuse the period string of the screen heading, filled with the bucket's own
        // start and end.
        SpendGrouping.WEEK -> stringResource(
            R.string.fin_period,
            Fmt.date(b.start.toString()) ?: "",
            Fmt.date(b.end.toString()) ?: "",
        )
        // Day buckets fall back to the ISO date text when Fmt.date gives null.
        SpendGrouping.DAY -> Fmt.date(b.start.toString()) ?: b.start.toString()
    }

/**
 * Left column of the finance screen. It writes the shared grouping, range and custom-bound states;
 * the parsed bounds are only used to decide whether to show the hint.
 */
@Composable
private fun ColumnScope.financeColumnContent(
    range: MutableState<String>,
    fromStr: MutableState<String>,
    toStr: MutableState<String>,
    rangeCustomStart: LocalDate?,
    rangeCustomEnd: LocalDate?,
    today: LocalDate,
    showFuel: Boolean,
    fuel: FuelStats?,
    grouping: MutableState<SpendGrouping>,
) {
    // This column scrolls on its own, separately from the right-hand currency list.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start,
    ) {
        // Grouping chips follow; exactly one is selected because the state holds a single value.
        Muted(stringResource(R.string.fin_grouping))
        RowSpaced {
            // Choosing a grouping changes both how SpendReports buckets the data and how
            // financeLabel formats each bucket.
            Chip(stringResource(R.string.fin_group_day), groupingOf(grouping) == SpendGrouping.DAY, { setGrouping(grouping, SpendGrouping.DAY) })
            Chip(stringResource(R.string.fin_group_week), groupingOf(grouping) == SpendGrouping.WEEK, { setGrouping(grouping, SpendGrouping.WEEK) })
            Chip(stringResource(R.string.fin_group_month), groupingOf(grouping) == SpendGrouping.MONTH, { setGrouping(grouping, SpendGrouping.MONTH) })
        }
        // The range keys set by these chips must match the keys in FinanceScreen's when, or the
        // selection falls into its six-month default.
        Muted(stringResource(R.string.fin_range))
        // The 7-day and 30-day presets share one row.
        RowSpaced { Chip(stringResource(R.string.fin_range_7), rangeOf(range) == "7d", { setRange(range, "7d") }); Chip(stringResource(R.string.fin_range_30), rangeOf(range) == "30d", { setRange(range, "30d") }) }
        // The six-month and current-year presets share the second row.
        RowSpaced { Chip(stringResource(R.string.fin_range_6m), rangeOf(range) == "6m", { setRange(range, "6m") }); Chip(stringResource(R.string.fin_range_year), rangeOf(range) == "year", { setRange(range, "year") }) }
        // The custom chip sits alone under the preset rows.
        Chip(stringResource(R.string.fin_range_custom), rangeOf(range) == "custom", { setRange(range, "custom") })
        // The bound fields only show for the custom range; their text stays in state when another
        // preset is chosen.
        if (rangeOf(range) == "custom") {
            // Raw text is stored as typed; FinanceScreen trims and parses it on each
            // recomposition.
            OdoField(fromOf(fromStr), { setFrom(fromStr, it) }, stringResource(R.string.fin_from), keyboardType = KeyboardType.Ascii)
            OdoField(toOf(toStr), { setTo(toStr, it) }, stringResource(R.string.fin_to), keyboardType = KeyboardType.Ascii)
            // The hint appears while either custom bound is null, with today in it.
            if (rangeCustomStart == null || rangeCustomEnd == null) Text(stringResource(R.string.record_date_invalid, Bidi.ltr(today.toString())), style = Type.small)
        }
        // Without a tank there is neither a fuel heading nor any consumption figure.
        if (showFuel) Muted(stringResource(R.string.fuel_title))
        // The !showFuel branch comes first, so stats that exist are still hidden for vehicles
        // without a tank.
        when {
            !showFuel -> Unit
            fuel != null -> {
                // Consumption is shown in litres per 100 km with one decimal.
                Text(stringResource(R.string.fuel_value, Fmt.number(fuel.litersPer100Km, 1)), style = Type.title)
                // The distance the consumption figure is based on is shown under it.
                Muted(stringResource(R.string.fuel_basis, Fmt.number(fuel.distanceKm)))
            }
            else -> Muted(stringResource(R.string.fuel_needs_data), style = Type.body)
        }
        // The intro text is always placed last, after the fuel section.
        Muted(stringResource(R.string.fin_intro))
    }
}

/**
 * Draws one currency's card: total, cost per km, category split, bar chart and per-bucket rows.
 * The grouping state is only read here, to format the row labels.
 */
@Composable
private fun ColumnScope.financeCardContent(
    report: SpendReport, currencyReport: CurrencyReport, palette: OdoPalette, grouping: MutableState<SpendGrouping>
) {
    // The total and the record count share one row, aligned on their bottom edge.
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Bottom) {
        // A total that Fmt.money cannot format is shown as an empty string.
        Text(Fmt.money(currencyReport.total, currencyReport.currency) ?: "", style = Type.display)
        Muted(pluralStringResource(R.plurals.fin_records, currencyReport.count, currencyReport.count),
            Modifier.padding(bottom = 10.dp))
    }
    // Cost per km is only shown when the report has exactly one currency, since distanceKm belongs
    // to the whole report. The figure is rounded to two decimals: 100 over 3 km gives 33.333…,
    // times 100 is 3333.3, rounded to 3333, then divided back to 33.33. A null distance hides both
    // lines.
    report.distanceKm.takeIf { report.currencies.size == 1 }?.let { km ->
        val per = Fmt.money(Math.round(currencyReport.total / km * 100) / 100.0, currencyReport.currency)
        // The per-km cost; a null result from Fmt.money leaves the placeholder empty.
        Text(stringResource(R.string.fin_cost_per_km, per ?: ""), style = Type.section)
        // The distance the per-km cost is based on.
        Muted(stringResource(R.string.fin_cost_basis, Fmt.number(km)))
    }
    // No breakdown when maintenance is the only category.
    if (!(currencyReport.byCategory.size <= 1 &&
            currencyReport.byCategory.firstOrNull()?.first == "maintenance")
    ) {
        // One row per category, in the order byCategory gives them.
        for ((category, amount) in currencyReport.byCategory) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween,
                Alignment.CenterVertically
            ) {
                // Category keys are localized here; keys without a case in expenseCategoryLabel
                // show the "other" label.
                Text(expenseCategoryLabel(category), style = Type.body)
                Text(Fmt.money(amount, currencyReport.currency) ?: "", style = Type.body)
            }
        }
    }
    // Spend bars per bucket, scaled to the peak.
    val buckets = currencyReport.buckets
    // Bars are only drawn for 2 to 31 buckets. A single bucket shows no chart, and so does a long
    // daily range, such as six months grouped by day.
    if (buckets.size in 2..31) {
        // Bars stand on a common baseline, 84 dp high with 4 dp gaps.
        Row(Modifier.fillMaxWidth().height(84.dp), horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Bottom) {
            for (bucket in buckets) {
                // Each canvas gets an equal weight, so all bars have the same width whatever their
                // number.
                Canvas(Modifier.weight(1f).fillMaxHeight()) {
                    // Bar height is proportional to the peak: with a 200 px canvas, an amount of
                    // 50 and a peak of 200, the bar is 50 px. A peak of zero or less skips the
                    // division and gives no bar.
                    val h = if (currencyReport.peak <= 0) 0f
                    else (size.height * (bucket.amount / currencyReport.peak)).toFloat()
                    // The cap is both the track thickness and the minimum bar height.
                    val cap = 6.dp.toPx()
                    // A faint track along the bottom of every slot, including empty buckets, with
                    // its colour 12% of the way from card to text.
                    drawRoundRect(lerp(palette.card, palette.text, 0.12f),
                        Offset(0f, size.height - cap), androidx.compose.ui.geometry.Size(size.width, cap),
                        CornerRadius(cap))
                    // Buckets with spending get a bar at least one cap high, so a computed height
                    // of 2 px is still drawn as a visible rounded pill.
                    if (h > 0f) {
                        drawRoundRect(palette.action, Offset(0f, size.height - maxOf(h, cap)),
                            androidx.compose.ui.geometry.Size(size.width, maxOf(h, cap)),
                            CornerRadius(cap))
                    }
                }
            }
        }
    }
    // Spent rows, in reverse order.
    for (bucket in currencyReport.spent.asReversed()) {
        // Each row pairs a grouping-dependent label from financeLabel with the bucket amount in
        // this card's currency.
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            // Reads the grouping state so labels switch format along with the buckets.
            Text(financeLabel(grouping, bucket), style = Type.body)
            Text(Fmt.money(bucket.amount, currencyReport.currency) ?: "", style = Type.section)
        }
    }
}

// Maps an expense category key to its localized label for the reports screens.
@Composable
fun expenseCategoryLabel(category: String): String = stringResource(
    when (category) {
        "maintenance"  -> R.string.exp_cat_maintenance
        "repair"       -> R.string.exp_cat_repair
        "tires"        -> R.string.exp_cat_tires
        "registration" -> R.string.exp_cat_registration
        "insurance"    -> R.string.exp_cat_insurance
        "fine"         -> R.string.exp_cat_fine
        "parking"      -> R.string.exp_cat_parking
        "wash"         -> R.string.exp_cat_wash
        "accessories"  -> R.string.exp_cat_accessories
        "charging"     -> R.string.exp_cat_charging
        "fuel"         -> R.string.exp_cat_fuel
        else           -> R.string.exp_cat_other
    }
)

/**
 * Expense form overlay. It owns all form state as saveable strings and flags, shows category chips
 * on the left and passes the state holders to addExpenseScreenContent on the right, which builds
 * and saves the Expense.
 */
@Composable
fun AddExpenseScreen(model: AppViewModel, initialCategory: String) {
    // Without an active vehicle nothing is drawn. The overlay is cleared from an effect, which
    // runs after composition rather than during it.
    val vehicle = model.activeVehicle ?: run { LaunchedEffect(Unit) { model.overlay = null }; return }
    // The category is stored as the raw key and localized at display time
    // (`expenseCategoryLabel`).
    val category = rememberSaveable { mutableStateOf(initialCategory) }
    // The amount is kept as text so partial input such as "12." survives; it is parsed into
    // amountValue on each recomposition.
    val amount = rememberSaveable { mutableStateOf("") }
    // Starts on IQD; the form only offers IQD and USD.
    val currency = rememberSaveable { mutableStateOf("IQD") }
    // Litres are kept as raw text; only a positive value under the fuel category is saved.
    val liters = rememberSaveable { mutableStateOf("") }
    // A full tank is assumed until the user picks "not full".
    val fullTank = rememberSaveable { mutableStateOf(true) }
    // Odometer defaults to the last recorded reading, else the vehicle's own.
    val lastRead = HomeLogic.lastReading(model.events)
    // Formatted with no decimals under Locale.ROOT, so the digits are plain ASCII with no
    // grouping: 12345.6 becomes "12346". With no reading and no vehicle odometer the field starts
    // empty. Being saveable, this runs only once, so later readings do not overwrite a value the
    // user edited.
    val odo = rememberSaveable { mutableStateOf((lastRead?.readings?.odometerKm ?: vehicle.odometerKm)?.let { String.format(java.util.Locale.ROOT, "%.0f", it) } ?: "") }
    // Keyboard hider, called by the save button before the expense is built.
    val hideKb = rememberHideKeyboard()
    // Negative amounts are treated as no amount.
    val amountValue = amount.value.trim().toDoubleOrNull()?.takeIf { it >= 0.0 }
    // The title follows the current category, so tapping the fuel chip changes the heading.
    val title = stringResource(if (category.value == "fuel") R.string.exp_add_fuel else R.string.exp_add)
    // Back clears the overlay instead of returning to the finance screen.
    OverlayScaffold(title, { model.overlay = null }) {
        // Category chips on the left, form fields on the right, in a 1 : 1.2 ratio.
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Left card: a scrolling column of category chips.
            OdoCard(Modifier.weight(1f).fillMaxHeight()) { Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // Same fallback as in FinanceScreen: the active variant's powertrain, else the
                // vehicle's snapshot.
                val powertrain = model.activeVariant?.powertrain ?: vehicle.variantSnapshot?.powertrain
                // The stored category is added so it stays offered even if it isn't
                // one of the active powertrain's categories.
                val chips = (Expense.categoriesFor(powertrain) + category.value)
                    .distinct().filter { model.shows(if (it == "fuel") ScreenTool.FUEL else ScreenTool.EXPENSES) }
                // Chips are laid out three per row. A tap stores the raw key, which drives the
                // title, the fuel-only fields and the saved category.
                chips.chunked(3).forEach { row -> RowSpaced { row.forEach { c -> Chip(expenseCategoryLabel(c), category.value == c, onClick = { category.value = c }) } } }
            } }
            // amountValue is computed here so the form can enable its save button from it without
            // parsing again.
            OdoCard(Modifier.weight(1.2f).fillMaxHeight()) { addExpenseScreenContent(model, vehicle, hideKb, category, amount, currency, odo, liters, fullTank, amountValue) }
        }
    }
}

/**
 * Add expense form body. The form state is owned by the caller; [amountValue] is the
 * parsed amount and enables the save button.
 */
@Composable
private fun ColumnScope.addExpenseScreenContent(
    model: AppViewModel,
    vehicle: Vehicle,
    hideKeyboard: () -> Unit,
    categoryState: MutableState<String>,
    amountState: MutableState<String>,
    currencyState: MutableState<String>,
    odometerState: MutableState<String>,
    litersState: MutableState<String>,
    fullTankState: MutableState<Boolean>,
    amountValue: Double?,
) {
    // Only category is read-only in the form; the chips on the left card are what change it.
    val category by categoryState
    // The remaining fields are delegated vars, so assigning them writes straight into the caller's
    // saveable state.
    var amount by amountState
    var currency by currencyState
    var odometer by odometerState
    var liters by litersState
    var fullTank by fullTankState

    // The form scrolls inside its card.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Amount with IQD/USD currency chips on one row.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Field for the amount, typed as a decimal.
            OdoField(amount, { amount = it }, stringResource(R.string.exp_amount), Modifier.weight(1f), true, KeyboardType.Decimal)
            // Currency codes are wrapped with Bidi.ltr; the selected chip is the one matching the
            // stored code.
            Chip(Bidi.ltr("IQD"), currency == "IQD", { currency = "IQD" })
            Chip(Bidi.ltr("USD"), currency == "USD", { currency = "USD" })
        }
        // Liters and tank state are shown only for fuel. Values typed under another category stay
        // in state, but saving drops them: liters becomes null unless the category is fuel and the
        // value is positive, and fullTank becomes null outside fuel.
        if (category == "fuel") {
            // Field for the litres filled, typed as a decimal.
            OdoField(liters, { liters = it }, stringResource(R.string.exp_liters), Modifier, true, KeyboardType.Decimal)
            // Two chips act as one switch over the single fullTank flag.
            RowSpaced {
                Chip(stringResource(R.string.exp_full_tank), fullTank, { fullTank = true })
                Chip(stringResource(R.string.exp_not_full), !fullTank, { fullTank = false })
            }
            // Hint under the full-tank choice.
            Muted(stringResource(R.string.exp_full_tank_hint))
        }
        // The vehicle id is passed with the odometer text; the field writes edits back to the
        // odometer state.
        OdometerField(model, odometer, { odometer = it }, stringResource(R.string.exp_odometer), vehicle.id, Modifier, true)

        // The save button is enabled only when amountValue parses, so the 0.0 fallback below is
        // not reached through a click. hideKeyboard runs before the expense is built and saved.
        // Afterwards the Finance overlay reopens if that tool is shown; otherwise the overlay is
        // cleared.
        OdoButton(
            text = stringResource(R.string.action_save),
            onClick = {
                hideKeyboard()
                model.saveExpense(
                    Expense(
                        id = LogIds.random(),
                        vehicleId = vehicle.id,
                        spentOn = LocalDate.now().toString(),
                        category = category,
                        amount = amountValue ?: 0.0,
                        currency = currency,
                        liters = liters.trim().toDoubleOrNull()?.takeIf { it > 0 && category == "fuel" },
                        fullTank = if (category == "fuel") fullTank else null,
                        odometerKm = odometer.trim().toDoubleOrNull(),
                    ),
                )
                model.setOverlay(if (model.shows(ScreenTool.FINANCE)) Overlay.Finance else null)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = amountValue != null,
        )
    }
}

// ---------- Documents ----------

@Composable
fun documentName(d: CarDocument): String {
    // A title that is not blank takes priority over the kind label.
    d.title?.takeIf { it.isNotBlank() }?.let { return it }
    // Unknown kinds fall back to doc_kind_other here, while documentKindLabel uses
    // doc_kind_other_choice for the same case.
    return stringResource(
        when (d.kind) {
            "registration" -> R.string.doc_kind_registration
            "ownership" -> R.string.doc_kind_ownership
            "insurance" -> R.string.doc_kind_insurance
            "driving_license" -> R.string.doc_kind_driving_license
            "inspection" -> R.string.doc_kind_inspection
            else -> R.string.doc_kind_other
        },
    )
}

// Badge with a label and colours taken from the document's expiry state.
@Composable
fun DocStatusBadge(d: CarDocument) {
    // The palette is passed to severityColors and supplies the default colours.
    val p = LocalPalette.current
    // Both the day count and the state are computed against this same date.
    val today = LocalDate.now()
    // Null means the document has no expiry date.
    val left = d.daysLeft(today)
    // Zero days reads as "expires today". A positive count uses the days-left plural; a negative
    // one uses the expired plural with its magnitude, so -3 is shown with count 3. The Long is
    // narrowed to Int for plural selection.
    val label = when {
        left == null -> stringResource(R.string.doc_no_expiry)
        left == 0L -> stringResource(R.string.doc_expires_today)
        left > 0 -> pluralStringResource(R.plurals.doc_days_left, left.toInt(), left.toInt())
        else -> pluralStringResource(R.plurals.doc_expired_days, (-left).toInt(), (-left).toInt())
    }
    // Colours come from d.state(today), not from the day count, so the due-soon threshold is
    // whatever CarDocument.state uses.
    val (bg, fg) = when (d.state(today)) {
        // Expired documents borrow the "stop_safely" severity colours.
        DocState.EXPIRED -> severityColors("stop_safely", p.night)
        // Documents due soon borrow the "check_soon" severity colours.
        DocState.DUE_SOON -> severityColors("check_soon", p.night)
        else -> p.accentSurface to p.onAccentSurface
    }
    // The label and the colours are chosen independently, then drawn together.
    Badge(label, bg, fg)
}

// Maps a document kind to its display label; unknown kinds fall back to "other".
@Composable
private fun documentKindLabel(kind: String): String = stringResource(
    when (kind) {
        "registration" -> R.string.doc_kind_registration
        "ownership" -> R.string.doc_kind_ownership
        "insurance" -> R.string.doc_kind_insurance
        "driving_license" -> R.string.doc_kind_driving_license
        "inspection" -> R.string.doc_kind_inspection
        else -> R.string.doc_kind_other_choice
    },
)

// Opens a tapped document in the editor.
private fun openDocument(vm: AppViewModel, document: CarDocument) {
    // The editor finds the document by this id.
    vm.setOverlay(Overlay.EditDocument(document.id))
}

/**
 * Document list overlay. Each card opens EditDocumentScreen; the header action opens it with a
 * null id to create a new document.
 */
@Composable
fun DocumentsScreen(vm: AppViewModel) {
    // Back clears the overlay entirely.
    OverlayScaffold(stringResource(R.string.doc_title), { vm.setOverlay(null) }, {
        // A null id opens the editor for a new document.
        IconAction(
            icon = "M21 12Q21 12.3 20.78 12.53Q20.55 12.75 20.25 12.75H12.75V20.25Q12.75 20.55 12.53 20.78Q12.3 21 12 21Q11.7 21 11.47 20.78Q11.25 20.55 11.25 20.25V12.75H3.75Q3.45 12.75 3.22 12.53Q3 12.3 3 12Q3 11.7 3.22 11.47Q3.45 11.25 3.75 11.25H11.25V3.75Q11.25 3.45 11.47 3.22Q11.7 3 12 3Q12.3 3 12.53 3.22Q12.75 3.45 12.75 3.75V11.25H20.25Q20.55 11.25 20.78 11.47Q21 11.7 21 12Z",
            label = stringResource(R.string.doc_add),
            onClick = { vm.setOverlay(Overlay.EditDocument(null)) },
            selected = true,
        )
    }) {
        // The whole list scrolls as one column.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The intro text stays above the list even when documents exist.
            Muted(stringResource(R.string.doc_intro), style = Type.body)
            // The empty state only adds a message; the loop below then draws nothing.
            if (vm.documents.isEmpty()) {
                EmptyState(
                    "M18.75 10.5Q18.75 10.8 18.53 11.03Q18.3 11.25 18 11.25H14.25Q13.95 11.25 13.72 11.03Q13.5 10.8 13.5 10.5Q13.5 10.2 13.72 9.97Q13.95 9.75 14.25 9.75H18Q18.3 9.75 18.53 9.97Q18.75 10.2 18.75 10.5ZM18 12.75H14.25Q13.95 12.75 13.72 12.97Q13.5 13.2 13.5 13.5Q13.5 13.8 13.72 14.03Q13.95 14.25 14.25 14.25H18Q18.3 14.25 18.53 14.03Q18.75 13.8 18.75 13.5Q18.75 13.2 18.53 12.97Q18.3 12.75 18 12.75ZM21.75 5.25V18.75Q21.75 19.38 21.32 19.82Q20.88 20.25 20.25 20.25H3.75Q3.12 20.25 2.68 19.82Q2.25 19.38 2.25 18.75V5.25Q2.25 4.62 2.68 4.18Q3.12 3.75 3.75 3.75H20.25Q20.88 3.75 21.32 4.18Q21.75 4.62 21.75 5.25ZM20.25 18.75V5.25H3.75V18.75ZM12.73 15.56Q12.73 15.61 12.74 15.66Q12.75 15.7 12.75 15.75Q12.75 16.05 12.53 16.28Q12.3 16.5 12 16.5Q11.74 16.5 11.54 16.34Q11.34 16.17 11.27 15.94Q11.09 15.21 10.44 14.73Q9.8 14.25 9 14.25Q8.2 14.25 7.56 14.73Q6.91 15.21 6.73 15.94Q6.66 16.17 6.46 16.34Q6.26 16.5 6 16.5Q5.7 16.5 5.47 16.28Q5.25 16.05 5.25 15.75Q5.25 15.7 5.25 15.66Q5.25 15.61 5.27 15.56Q5.46 14.86 5.88 14.31Q6.3 13.76 6.87 13.38H6.89Q6.47 12.96 6.23 12.41Q6 11.86 6 11.25Q6 10.01 6.88 9.13Q7.76 8.25 9 8.25Q10.24 8.25 11.12 9.13Q12 10.01 12 11.25Q12 11.86 11.77 12.41Q11.53 12.96 11.11 13.38Q11.7 13.76 12.12 14.31Q12.54 14.86 12.73 15.54V15.56ZM9 12.75Q9.63 12.75 10.07 12.32Q10.5 11.88 10.5 11.25Q10.5 10.62 10.07 10.18Q9.63 9.75 9 9.75Q8.37 9.75 7.93 10.18Q7.5 10.62 7.5 11.25Q7.5 11.88 7.93 12.32Q8.37 12.75 9 12.75Z",
                    stringResource(R.string.doc_empty),
                )
            }

            // Cards follow the order of vm.documents.
            vm.documents.forEach { document ->
                OdoCard(
                    Modifier.fillMaxWidth(),
                    onClick = { openDocument(vm, document) },
                    contentPadding = PaddingValues(22.dp, 14.dp),
                ) {
                    // Each card is laid out as icon, text column and status badge.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        LeadingIcon("M18.75 10.5Q18.75 10.8 18.53 11.03Q18.3 11.25 18 11.25H14.25Q13.95 11.25 13.72 11.03Q13.5 10.8 13.5 10.5Q13.5 10.2 13.72 9.97Q13.95 9.75 14.25 9.75H18Q18.3 9.75 18.53 9.97Q18.75 10.2 18.75 10.5ZM18 12.75H14.25Q13.95 12.75 13.72 12.97Q13.5 13.2 13.5 13.5Q13.5 13.8 13.72 14.03Q13.95 14.25 14.25 14.25H18Q18.3 14.25 18.53 14.03Q18.75 13.8 18.75 13.5Q18.75 13.2 18.53 12.97Q18.3 12.75 18 12.75ZM21.75 5.25V18.75Q21.75 19.38 21.32 19.82Q20.88 20.25 20.25 20.25H3.75Q3.12 20.25 2.68 19.82Q2.25 19.38 2.25 18.75V5.25Q2.25 4.62 2.68 4.18Q3.12 3.75 3.75 3.75H20.25Q20.88 3.75 21.32 4.18Q21.75 4.62 21.75 5.25ZM20.25 18.75V5.25H3.75V18.75ZM12.73 15.56Q12.73 15.61 12.74 15.66Q12.75 15.7 12.75 15.75Q12.75 16.05 12.53 16.28Q12.3 16.5 12 16.5Q11.74 16.5 11.54 16.34Q11.34 16.17 11.27 15.94Q11.09 15.21 10.44 14.73Q9.8 14.25 9 14.25Q8.2 14.25 7.56 14.73Q6.91 15.21 6.73 15.94Q6.66 16.17 6.46 16.34Q6.26 16.5 6 16.5Q5.7 16.5 5.47 16.28Q5.25 16.05 5.25 15.75Q5.25 15.7 5.25 15.66Q5.25 15.61 5.27 15.56Q5.46 14.86 5.88 14.31Q6.3 13.76 6.87 13.38H6.89Q6.47 12.96 6.23 12.41Q6 11.86 6 11.25Q6 10.01 6.88 9.13Q7.76 8.25 9 8.25Q10.24 8.25 11.12 9.13Q12 10.01 12 11.25Q12 11.86 11.77 12.41Q11.53 12.96 11.11 13.38Q11.7 13.76 12.12 14.31Q12.54 14.86 12.73 15.54V15.56ZM9 12.75Q9.63 12.75 10.07 12.32Q10.5 11.88 10.5 11.25Q10.5 10.62 10.07 10.18Q9.63 9.75 9 9.75Q8.37 9.75 7.93 10.18Q7.5 10.62 7.5 11.25Q7.5 11.88 7.93 12.32Q8.37 12.75 9 12.75Z")
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                        ) {
                            // The name is limited to a single line.
                            Text(
                                text = documentName(document),
                                maxLines = 1,
                                style = Type.body,
                            )
                            // Missing parts are dropped before joining. A document with an expiry
                            // and pending status but no number shows two parts with one separator.
                            val details = listOfNotNull(
                                document.expiresOn?.let { expiresOn ->
                                    val date = Fmt.date(expiresOn)
                                    // An expiry that Fmt.date cannot format is shown as stored.
                                    stringResource(R.string.doc_expires_on, date ?: expiresOn)
                                },
                                document.number?.takeIf { it.isNotBlank() }?.let(Bidi::ltr),
                                if (document.pending) stringResource(R.string.log_pending) else null,
                            )
                            // With no parts at all, this shows an empty muted line.
                            Muted(details.joinToString(" · "))
                        }
                        // The badge at the end of the card shows the expiry state computed for
                        // today.
                        DocStatusBadge(document)
                    }
                }
            }
        }
    }
}

/**
 * Document editor. It builds saveable form state from the existing document, or from defaults when
 * the id matches none, and works out whether the typed expiry is valid. The two card functions
 * then edit that state and save or delete through the view model.
 */
@Composable
fun EditDocumentScreen(vm: AppViewModel, documentId: String?) {
    // Without an active vehicle the overlay is cleared from an effect and nothing is drawn.
    val vehicle = vm.activeVehicle ?: run { LaunchedEffect(Unit) { vm.setOverlay(null) }; return }
    // The lookup is keyed only on documentId, so it is not repeated when vm.documents changes. A
    // null or unknown id gives null, and the screen acts as "add".
    val document = remember(documentId) { vm.documents.firstOrNull { it.id == documentId } }
    // Only the first 10 characters are parsed as an ISO date; a stored value that fails to parse
    // leaves the date fields empty.
    val expiry = document?.expiresOn?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
    // New documents start as "registration".
    val kind = rememberSaveable { mutableStateOf(document?.kind ?: "registration") }
    // Title and number start from the stored values, or empty for a new document.
    val title = rememberSaveable { mutableStateOf(document?.title.orEmpty()) }
    val number = rememberSaveable { mutableStateOf(document?.number.orEmpty()) }
    // Fields are filled without zero padding, so day 5 appears as "5". Being saveable, these are
    // only initialised once.
    val day = rememberSaveable { mutableStateOf(expiry?.dayOfMonth?.toString().orEmpty()) }
    val month = rememberSaveable { mutableStateOf(expiry?.monthValue?.toString().orEmpty()) }
    val year = rememberSaveable { mutableStateOf(expiry?.year?.toString().orEmpty()) }
    // Whether the delete confirmation is open; saveable so it survives recreation.
    val confirmDelete = rememberSaveable { mutableStateOf(false) }
    val hideKeyboard = rememberHideKeyboard()
    // All three fields blank means the document has no expiry, which counts as valid.
    val noExpiry = day.value.isBlank() && month.value.isBlank() && year.value.isBlank()
    // Any filled field makes CarDocument.dateOf decide; a null result marks the date invalid.
    val resolvedExpiry = if (noExpiry) null else CarDocument.dateOf(day.value, month.value, year.value)
    // Drives both the invalid-date message and whether save is enabled.
    val expiryValid = noExpiry || resolvedExpiry != null

    // Back returns to the document list rather than closing the overlay.
    OverlayScaffold(stringResource(if (document == null) R.string.doc_add else R.string.doc_edit), { vm.setOverlay(Overlay.Documents) }) {
        // The form card and the expiry card share the width in a 1 : 1.1 ratio.
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {

            // Left card: kind, title, number and photo note.
            OdoCard(modifier = Modifier.weight(1f).fillMaxHeight()) {
                EditDocumentForm(title, number, document, kind)
            }

            // Right card: expiry, preview and buttons.
            OdoCard(modifier = Modifier.weight(1.1f).fillMaxHeight()) {
                // The resolved expiry string is what gets saved and previewed.
                EditDocumentCardContent(expiryValid, day, month, year, hideKeyboard, noExpiry, vehicle, resolvedExpiry, kind, document, confirmDelete, vm, title, number)
            }
        }
    }

    // The dialog only opens for a stored document, since only then is the delete button shown.
    if (confirmDelete.value && document != null) ConfirmDialog(stringResource(R.string.doc_delete_confirm), {
        // Confirming closes the dialog, deletes the document and returns to the list.
        deleteEditedDocument(vm, document, confirmDelete)
    }, { confirmDelete.value = false })
}

// Yes/cancel question. Tapping outside the dialog or pressing back calls onDismiss, the same as
// the cancel button.
@Composable
fun ConfirmDialog(text: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // The dialog uses the app palette for its background and text.
    val p = LocalPalette.current
    // The confirm button is always labelled "delete", so this dialog is only fit for delete
    // questions.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { OdoButton(stringResource(R.string.action_delete), onConfirm) },
        dismissButton = { OdoButton(stringResource(R.string.action_cancel), onDismiss, primary = false) },
        text = { Text(text, style = Type.body) },
        containerColor = p.card,
        textContentColor = p.text,
    )
}

// Splits a date into the day, month and year text fields; a null date clears all three.
private fun setDayMonthYear(
    day: MutableState<String>,
    mo: MutableState<String>,
    yr: MutableState<String>,
    d: LocalDate?,
) {
    // Values are written unpadded: the 5th becomes "5".
    day.value = d?.dayOfMonth?.toString().orEmpty()
    // The month number, unpadded.
    mo.value = d?.monthValue?.toString().orEmpty()
    // The full year.
    yr.value = d?.year?.toString().orEmpty()
}

// Scrolling form inside the document editor's card: kind chips, title and number fields,
// and a note when the document's photo is kept on the phone.
@Composable
private fun ColumnScope.EditDocumentForm(
    title: MutableState<String>,
    number: MutableState<String>,
    existing: CarDocument?,
    docKind: MutableState<String>,
) {
    // Scrolls independently of the expiry card.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Kind chips, three per row
        CarDocument.KINDS.chunked(3).forEach { row ->
            RowSpaced {
                // Chips follow the order of CarDocument.KINDS.
                for (kind in row) {
                    // Tapping a chip stores the kind key; the save and the status preview both
                    // read it.
                    Chip(documentKindLabel(kind), docKind.value == kind, { docKind.value = kind })
                }
            }
        }
        // The title is cut to 120 characters as it is typed or pasted.
        OdoField(
            title.value,
            { title.value = it.take(120) },
            stringResource(R.string.doc_field_title),
        )
        // The number is cut to 60 characters.
        OdoField(
            number.value,
            { number.value = it.take(60) },
            stringResource(R.string.doc_field_number),
            Modifier,
            true,
        )
        // Only stored documents can carry a photo, so a new one never shows this note.
        if (existing != null && existing.hasPhoto) {
            Muted(stringResource(R.string.doc_photo_on_phone))
        }
    }
}

// Card content of the edit-document screen: expiry date fields, quick-date chips,
// the status preview of the entered date and the delete / save buttons.
@Composable
private fun ColumnScope.EditDocumentCardContent(
    dateValid: Boolean,
    day: MutableState<String>,
    month: MutableState<String>,
    year: MutableState<String>,
    onBeforeChange: () -> Unit,
    noDate: Boolean,
    vehicle: Vehicle,
    expiry: String?,
    kind: MutableState<String>,
    document: CarDocument?,
    confirmDelete: MutableState<Boolean>,
    model: AppViewModel,
    title: MutableState<String>,
    number: MutableState<String>,
) {
    // The whole expiry card scrolls as one column.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Section heading over the date fields.
        Text(stringResource(R.string.doc_expiry), style = Type.section)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each field is passed through CarDocument.digitsOnly with a length limit: 2 for day
            // and month, 4 for year.
            OdoField(
                day.value,
                { day.value = CarDocument.digitsOnly(it, 2) },
                stringResource(R.string.doc_day),
                Modifier.weight(1f),
                true,
                KeyboardType.Number,
            )
            // Month field, limited to 2 digits.
            OdoField(
                month.value,
                { month.value = CarDocument.digitsOnly(it, 2) },
                stringResource(R.string.doc_month),
                Modifier.weight(1f),
                true,
                KeyboardType.Number,
            )
            // Year field, limited to 4 digits and slightly wider.
            OdoField(
                year.value,
                { year.value = CarDocument.digitsOnly(it, 4) },
                stringResource(R.string.doc_year),
                Modifier.weight(1.3f),
                true,
                KeyboardType.Number,
            )
        }
        // The two preset chips never show as selected; the clear chip shows as selected while no
        // date is entered.
        RowSpaced {
            // Six months from today. java.time clamps to the end of the month, so the 31st can
            // become the 30th.
            Chip(stringResource(R.string.doc_in_6_months), false, {
                // Hides the keyboard before the fields change.
                onBeforeChange()
                setDayMonthYear(day, month, year, LocalDate.now().plusMonths(6L))
            })
            // One year from today.
            Chip(stringResource(R.string.doc_in_1_year), false, {
                onBeforeChange()
                setDayMonthYear(day, month, year, LocalDate.now().plusYears(1L))
            })
            // Clearing empties all three fields, which makes noDate true and the date valid.
            Chip(stringResource(R.string.doc_clear_date), noDate, {
                onBeforeChange()
                setDayMonthYear(day, month, year, null)
            })
        }
        // An invalid date replaces the preview with a message and disables save below.
        if (!dateValid) {
            Muted(stringResource(R.string.doc_date_invalid))
        } else {
            // Preview row for a valid or absent expiry.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Preview of the status the entered expiry date would give
                DocStatusBadge(CarDocument("", vehicle.id, kind.value, null, null, expiry))
                // The formatted date is shown beside the badge, or the raw string if it cannot be
                // formatted.
                if (expiry != null) {
                    Muted(Fmt.date(expiry) ?: expiry)
                }
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only stored documents can be deleted; the button just opens the confirmation.
            if (document != null) {
                OdoButton(
                    stringResource(R.string.action_delete),
                    onClick = {
                        onBeforeChange()
                        confirmDelete.value = true
                    },
                    primary = false,
                )
            }
            // Save takes the whole width left over and stays disabled while the date is invalid.
            OdoButton(
                stringResource(R.string.action_save),
                onClick = { saveEditedDocument(onBeforeChange, model, document, vehicle, expiry, kind, title, number) },
                modifier = Modifier.weight(1f),
                enabled = dateValid,
            )
        }
    }
}

// Saves the edited document, creating it for the vehicle when it is new, and returns to the document list.
// Empty title and number fields are stored as null.
private fun saveEditedDocument(
    beforeSave: () -> Unit,
    model: AppViewModel,
    document: CarDocument?,
    vehicle: Vehicle,
    date: String?,
    kind: MutableState<String>,
    title: MutableState<String>,
    number: MutableState<String>,
) {
    // This runs before the kind, title and number states are read, so anything it changes in
    // them is saved.
    beforeSave()
    // A new document gets a random id. The copy below then sets its kind, title, number and
    // expiry date.
    val base = document ?: CarDocument(LogIds.random(), vehicle.id, kind.value, null, null, null)
    // The stored document is replaced by its copy, so any fields not set here are kept from the
    // original.
    model.saveDocument(
        base.copy(
            kind = kind.value,
            title = title.value.trim().ifEmpty { null },
            number = number.value.trim().ifEmpty { null },
            expiresOn = date,
        )
    )
    // Goes back to the list after saving.
    model.setOverlay(Overlay.Documents)
}

// Closes the delete confirmation, deletes the document and returns to the document list.
private fun deleteEditedDocument(model: AppViewModel, document: CarDocument, confirmingDelete: MutableState<Boolean>) {
    // The dialog flag is cleared first so the dialog does not stay open after the delete.
    confirmingDelete.value = false
    // Then the document is removed.
    model.deleteDocument(document)
    // Finally the list reopens.
    model.setOverlay(Overlay.Documents)
}

/**
 * Scan overlay. It starts a scan, turns the answered snapshot into a report, reveals its lines one
 * by one and then shows a summary. Stored-scan lines, active alerts and buttons to rescan, enter a
 * code or open the vehicle link sit beside it.
 */
@Composable fun ScanScreen(model: AppViewModel) {
    // A model that does not read the car gets the last-scan view, and no scan is started.
    if (!model.readsCar) {
        LastScanScreen(model)
        return
    }
    // The palette supplies line backgrounds and badge colours.
    val palette = LocalPalette.current

    // Keyed on Unit, so the scan starts once each time the screen enters composition.
    LaunchedEffect(Unit) { model.startScan() }

    // The report is built once the reader has actually answered. Until then
    // there is no list yet — only the statement that the check is running or has failed.
    val snapshot = model.scanSnapshot
    // Rebuilt from the snapshot on each recomposition; it stays null until the reader answers.
    val report = snapshot?.let { ScanReport.build(it) }

    // The list reveals one line at a time, 380 ms apart; the count survives configuration changes.
    var revealed by rememberSaveable { mutableIntStateOf(0) }
    // Keyed on whether a report exists, so it runs when the first report appears and not each time
    // the report is rebuilt. With five lines, the last is shown after 1900 ms.
    LaunchedEffect(report != null) {
        // When the key flips back to no report, the effect leaves the count as it is.
        val built = report ?: return@LaunchedEffect
        // The count is reset to zero at the start of each reveal.
        revealed = 0
        // Each step waits 380 ms before showing the next line.
        for (i in built.lines.indices) { delay(380); revealed = i + 1 }
    }
    // A report with zero lines counts as finished at once.
    val finished = report != null && revealed >= report.lines.size
    // The active alerts listed in the right card.
    val warnings = HomeLogic.activeAlerts(model.events)

    // Back clears the overlay.
    OverlayScaffold(stringResource(R.string.scan_title), onBack = { model.setOverlay(null) }, actions = {
        // Scans read from the emulator are marked as such.
        if (snapshot?.emulator == true) SimBadge()
    }) {
        // Line list on the left, summary and actions on the right, in a 1.25 : 1 ratio.
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            OdoCard(Modifier.weight(1.25f).fillMaxHeight()) {
                // The line list scrolls inside its card.
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Before any report, only a status line is shown; it reads failed once the
                    // model flags the scan as failed.
                    if (report == null) {
                        Text(stringResource(if (model.scanFailed) R.string.scan_failed else R.string.scan_running), style = Type.section)
                    }
                    // Only lines already revealed are drawn.
                    report?.lines?.take(revealed)?.forEach { line ->
                        val (bg, fg) = when (line.state) {
                            // OK lines use the accent colours.
                            ScanState.OK -> palette.accentSurface to palette.onAccentSurface
                            // Lines that need attention use the "check_soon" severity colours;
                            // every other state gets a neutral tint.
                            ScanState.ATTENTION -> severityColors("check_soon", palette.night)
                            else -> lerp(palette.card, palette.text, 0.1f) to palette.text
                        }
                        // Each line is a rounded tinted row with a text column and a badge.
                        Row(
                            Modifier.fillMaxWidth().clip(boxShape(18.dp)).background(lerp(palette.card, palette.text, 0.05f)).padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp),
                        ) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                // The group name comes from groupLabel.
                                Text(stringResource(groupLabel(line.group)), style = Type.body)
                                // OK lines show the values read; ATTENTION lines list the codes and signals found.
                                val fact = when (line.state) {
                                    // OK lines take their facts from the live snapshot.
                                    ScanState.OK -> scanFacts(model, line.group)
                                    // Codes come first, then signal titles, joined with an Arabic
                                    // comma.
                                    ScanState.ATTENTION -> (line.codes.map { Bidi.ltr(it) } + line.signals.map { signalTitle(model, it) }).joinToString("، ")
                                    else -> null
                                }
                                // A null or blank fact leaves just the group name.
                                if (!fact.isNullOrBlank()) Muted(fact)
                            }
                            // Every ScanState has its own badge text, so the when has no else
                            // branch.
                            Badge(stringResource(when (line.state) {
                                ScanState.OK -> R.string.scan_state_ok; ScanState.ATTENTION -> R.string.scan_state_attention; ScanState.NEEDS_CONSENT -> R.string.vl_access_consent; ScanState.LOCKED -> R.string.vl_access_manufacturer; ScanState.NOT_REPORTED -> R.string.vl_access_not_reported
                            }), bg, fg)
                        }
                    }
                }
            }
            // The right card holds the summary, the stored scan, alerts and buttons.
            OdoCard(Modifier.weight(1f).fillMaxHeight()) {
                // The weight leaves room below for the buttons, which do not scroll.
                Column(
                    Modifier.weight(1f).verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The summary needs both a finished reveal and a report. Otherwise only the
                    // intro text is shown.
                    if (finished && report != null) {
                        // The attention count decides between the plural attention summary and the
                        // all-clear text.
                        Text(
                            if (report.attention > 0) pluralStringResource(R.plurals.scan_summary_attention, report.attention, report.attention)
                            else stringResource(R.string.scan_summary_clear),
                            style = Type.title,
                        )

                        // Locked lines are counted in their own plural line.
                        if (report.locked > 0) {
                            Text(pluralStringResource(R.plurals.scan_summary_locked, report.locked, report.locked), style = Type.body)
                        }
                        // A single line that needs consent is enough to show the consent note.
                        if (report.lines.any { it.state == ScanState.NEEDS_CONSENT }) {
                            Text(stringResource(R.string.scan_needs_consent), style = Type.body)
                        }
                        // Shown when no head-unit vehicle is bound.
                        if (model.headUnitVehicle == null) {
                            Muted(stringResource(R.string.vl_not_bound_note), style = Type.body)
                        }
                    } else {
                        // Shown while the scan runs, after it fails, and during the reveal.
                        Muted(stringResource(R.string.scan_intro), style = Type.body)
                    }

                    // The stored last scan for the active vehicle is listed even during a live
                    // scan.
                    LastScanLines(model)

                    // The total alert count is shown, even though only part of the list follows.
                    if (warnings.isNotEmpty()) {
                        Muted(pluralStringResource(R.plurals.alerts_active_count, warnings.size, warnings.size))
                        // Only the first three alerts are listed here
                        warnings.take(3).forEach { event ->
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
                                // The explanation is looked up only to supply the event title.
                                val explanation = model.explanationFor(event.explanation)
                                // The title is limited to one line.
                                Text(eventTitle(event, explanation?.title), Modifier.weight(1f), style = Type.body, maxLines = 1)
                                // Simulated events are marked with the sim badge.
                                if (event.simulated) SimBadge()
                            }
                        }
                    }
                }

                // Rescan and code-entry buttons share a row.
                RowSpaced {
                    // Disabled while a scan runs or lines are still being revealed, so a rescan
                    // cannot interrupt a reveal.
                    OdoButton(stringResource(R.string.scan_again), { model.startScan() }, enabled = finished || model.scanFailed)
                    // Closes the overlay, then switches to the code tab.
                    OdoButton(stringResource(R.string.scan_enter_code), {
                        model.setOverlay(null)
                        model.setTab(Tab.CODE)
                    }, primary = false)
                }

                // Opens the vehicle link overlay.
                OdoButton(stringResource(R.string.vl_open), { model.setOverlay(Overlay.VehicleLink) }, modifier = Modifier.fillMaxWidth(), primary = false)
            }
        }
    }
}

/** Last scan detail for the active vehicle. */
@Composable private fun LastScanScreen(model: AppViewModel) {
    // Back clears the overlay.
    OverlayScaffold(stringResource(R.string.scan_last_action), { model.setOverlay(null) }) {
        // Two cards are stacked in a scrolling column.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // First card: the stored scan lines.
            OdoCard(Modifier.fillMaxWidth()) { LastScanLines(model) }
            OdoCard(Modifier.fillMaxWidth(), content = ComposableSingletonsReportsScreensKt.scanHowLambda)
        }
    }
}

/**
 * Shows the active vehicle's stored last scan: who ran it and when, the codes found and the lamp
 * state.
 */
@Composable private fun LastScanLines(model: AppViewModel) {
    // With no active vehicle or no stored scan, only the "never scanned" text shows.
    val s = model.activeVehicle?.lastScan
    if (s == null) {
        Text(stringResource(R.string.scan_never), style = Type.section)
        return
    }
    RowSpaced {
        // A scan without a centre name is credited to the phone.
        val who = s.centerName ?: stringResource(R.string.scan_by_phone)
        // An unformattable time shows as a dash.
        Text(stringResource(R.string.scan_last_by, who, relTime(s.at) ?: "—"), style = Type.section)
        // Simulated scans get the sim badge.
        if (s.simulated) SimBadge()
    }
    // Codes take priority. An answered scan with no codes reads "none found"; an unanswered one
    // reads "no answer".
    val codes = when {
        s.codes.isNotEmpty() -> s.codes.joinToString("، ") { Bidi.ltr(it) }
        s.answered -> stringResource(R.string.scan_found_none)
        else -> stringResource(R.string.scan_no_answer)
    }
    // The codes or status text get the title style.
    Text(codes, style = Type.title)
    // A null lamp state is treated like off.
    if (s.lampOn == true) Text(stringResource(R.string.scan_lamp_on), style = Type.body)
}

/**
 * Each SignalGroup has a case, so there is no else branch; IDENTITY uses the "this car" string.
 */
private fun groupLabel(g: SignalGroup): Int = when (g) {
    SignalGroup.FAULT_CODES -> R.string.vl_group_faults
    SignalGroup.ENERGY -> R.string.vl_group_energy
    SignalGroup.TIRES -> R.string.vl_group_tires
    SignalGroup.ENGINE -> R.string.vl_group_engine
    SignalGroup.ODOMETER -> R.string.vl_group_odometer
    SignalGroup.IDENTITY -> R.string.vl_this_car
}

/**
 * Turns a signal key into a readable title, falling back to the raw code when there is no mapping
 * or no explanation.
 */
@Composable private fun signalTitle(model: AppViewModel, code: String): String {
    // Signals without a mapped fault code are shown as-is
    val mapped = VehicleRules.CODES[code] ?: return Bidi.ltr(code)
    // The same catalog supplies both the vehicle context and the lookup.
    val cat = model.catalog
    // The context uses the head-unit vehicle when one is bound, else the active vehicle. With no
    // explanation title, the mapped code is shown.
    return CodeLookup.lookup(cat, mapped, "screen_alert",
        VehicleContext.of(cat, model.headUnitVehicle ?: model.activeVehicle),
        null, model.language).explanation?.title ?: Bidi.ltr(mapped)
}

// One-line summary of the last scan's readings for a signal group, or null when there is nothing to show.
@Composable
private fun scanFacts(model: AppViewModel, group: SignalGroup): String? {
    // Without a snapshot no facts are shown.
    val s = model.scanSnapshot ?: return null
    return when (group) {
        // A missing odometer reading gives no fact.
        SignalGroup.ODOMETER -> s.odometerKm?.let { stringResource(R.string.reading_odometer, Fmt.number(it)) }
        // An OK fault-code line always reads "no codes".
        SignalGroup.FAULT_CODES -> stringResource(R.string.scan_no_codes)
        // Missing readings are dropped; with none at all the result is an empty string, which the
        // caller treats as blank and skips.
        SignalGroup.ENERGY -> listOfNotNull(
            s.fuelPercent?.let { stringResource(R.string.reading_fuel, Fmt.number(it)) },
            s.socPercent?.let { stringResource(R.string.reading_soc, Fmt.number(it)) },
            s.rangeKm?.let { stringResource(R.string.reading_range, Fmt.number(it)) },
        ).joinToString(" · ")
        // An empty pressure map gives null. Pressures are listed in the map's iteration order.
        SignalGroup.TIRES -> s.tirePressuresKpa.takeIf { it.isNotEmpty() }?.let {
            stringResource(R.string.vl_tires, it.values.joinToString(" · ") { kpa -> Fmt.number(kpa) })
        }
        else -> null
    }
}
