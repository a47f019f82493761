package app.veltanor.car.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import app.veltanor.car.core.CurrencyReport
import app.veltanor.car.core.SpendBucket
import app.veltanor.car.core.SpendReport

/**
 * Body of the finance card for one currency: total, cost per km, category breakdown, spend bars
 * and spent rows. The caller supplies the report for that currency.
 */
@Composable
private fun ColumnScope.financeCardContent(
    report: SpendReport, currencyReport: CurrencyReport, palette: OdoPalette, state: MutableState<SpendGrouping>
) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Bottom) {
        // A null from Fmt.money shows as empty text.
        Text(Fmt.money(currencyReport.total, currencyReport.currency) ?: "", style = Type.display)
        Muted(pluralStringResource(R.plurals.fin_records, currencyReport.count, currencyReport.count),
            Modifier.padding(bottom = 10.dp))
    }
    // Cost per km only makes sense when every amount shares one currency. It is rounded to cents,
    // e.g. 123.45 over 1000 km gives 0.12.
    report.distanceKm.takeIf { report.currencies.size == 1 }?.let { km ->
        val per = Fmt.money(Math.round(currencyReport.total / km * 100) / 100.0, currencyReport.currency)
        Text(stringResource(R.string.fin_cost_per_km, per ?: ""), style = Type.section)
        Muted(stringResource(R.string.fin_cost_basis, Fmt.number(km)))
    }
    // No breakdown when maintenance is the only category.
    if (!(currencyReport.byCategory.size <= 1 &&
            currencyReport.byCategory.firstOrNull()?.first == "maintenance")
    ) {
        for ((category, amount) in currencyReport.byCategory) {
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween,
                Alignment.CenterVertically
            ) {
                Text(expenseCategoryLabel(category), style = Type.body)
                Text(Fmt.money(amount, currencyReport.currency) ?: "", style = Type.body)
            }
        }
    }
    // Spend bars per bucket, scaled to the peak.
    val buckets = currencyReport.buckets
    // With a single bucket or more than 31, no chart is drawn.
    if (buckets.size in 2..31) {
        Row(Modifier.fillMaxWidth().height(84.dp), horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Bottom) {
            for (bucket in buckets) {
                Canvas(Modifier.weight(1f).fillMaxHeight()) {
                    // A peak of zero or less would break the division, so every bar stays flat.
                    val h = if (currencyReport.peak <= 0) 0f
                    else (size.height * (bucket.amount / currencyReport.peak)).toFloat()
                    // Each slot always shows a faint track of height cap. Any nonzero bar is at
                    // least cap tall so small amounts stay visible. For example, 50 against a peak
                    // of 200 fills a quarter of the 84dp row.
                    val cap = 6.dp.toPx()
                    drawRoundRect(lerp(palette.card, palette.text, 0.12f),
                        Offset(0f, size.height - cap), androidx.compose.ui.geometry.Size(size.width, cap),
                        CornerRadius(cap))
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
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            Text(FinanceScreen_label(state, bucket), style = Type.body)
            Text(Fmt.money(bucket.amount, currencyReport.currency) ?: "", style = Type.section)
        }
    }
}
