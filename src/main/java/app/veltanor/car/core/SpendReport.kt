package app.veltanor.car.core

import java.time.LocalDate

/**
 * The spend read-out for a date range: one [CurrencyReport] per currency seen (they're not
 * comparable amounts — never summed together), plus the range, the timeline grouping, and how many
 * visits couldn't be priced (no amount/currency). [distanceKm] is the distance driven over the
 * period, for cost-per-distance.
 */
class SpendReport(
    val from: LocalDate,
    val to: LocalDate,
    val grouping: SpendGrouping,
    val currencies: List<CurrencyReport>,
    val unpriced: Int,
    val distanceKm: Double? = null,
)
