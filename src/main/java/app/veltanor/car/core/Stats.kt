package app.veltanor.car.core

import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit

/**
 * Pure statistics behind the home dashboard: the recorded-spend strip, the battery / fuel
 * trend chart, and the "last serviced" chip. Everything here takes an injectable [today] and is
 * deterministic.
 *
 * Dependency-free (no Android, no LiveData).
 */
object Stats {

    /** One calendar month's recorded spend. */
    class MonthSpend(val month: YearMonth, val amount: Double)

    /**
     * The "money" strip: the dominant [currency] and its per-month spend (oldest first, zeros for
     * empty months). Never a mix of currencies: one summary line has one symbol.
     * [otherCurrencies] lists the minority currencies left out of [months]/[total]; [total] is just
     * the sum of [months].
     */
    class Spend(
        val currency: String,
        val months: List<MonthSpend>,
        val total: Double,
        val otherCurrencies: List<String>,
    )

    /** A single charge level sample for the trend chart. */
    class Level(val atMs: Long, val percent: Double, val simulated: Boolean)

    /** The odometer the dashboard shows, and whether that number was simulated. */
    class ShownOdometer(val km: Double, val simulated: Boolean)

    /**
     * The spend strip's data, or `null` when there is nothing priced to show. Two kinds of row
     * contribute, attributed to the row's own currency, bucketed by the date it happened:
     *
     *  - a [ServiceRecord] carrying a [ServiceRecord.totalAmount] and currency, on its
     *    `performedOn` date;
     *  - an [Expense] carrying an amount and currency, on its `spentOn` date (parsed from the
     *    yyyy-MM-dd prefix like every other date here).
     *
     * A row with no currency contributes nothing, so a priced total stays a priced total. The
     * dominant currency (most priced rows, latest rows winning a tie) owns the strip; the rest are
     * returned in [Spend.otherCurrencies] rather than being summed under the wrong symbol.
     *
     * @param monthCount How many consecutive trailing months to show, ending at [today]'s month.
     */
    fun monthlySpend(
        records: List<ServiceRecord>,
        today: LocalDate,
        monthCount: Int = 6,
        expenses: List<Expense> = emptyList(),
    ): Spend? {
        /**
         * Local row shape so expenses and service records are grouped and bucketed the same way.
         */
        data class Priced(val currency: String, val date: LocalDate, val amount: Double)
        val priced = buildList {
            for (e in expenses) {
                // Only the first ten characters are parsed, so a time suffix is ignored; an
                // unparseable date drops the expense.
                val d = runCatching { LocalDate.parse(e.spentOn.take(10)) }.getOrNull() ?: continue
                if (e.currency.isBlank()) continue
                add(Priced(e.currency, d, e.amount))
            }
            for (r in records) {
                // A record missing any of amount, non-blank currency or date is skipped entirely,
                // not counted as zero.
                val amount = r.totalAmount ?: continue
                val currency = r.currency ?: continue
                if (currency.isBlank()) continue
                val performed = r.performedOn ?: continue
                val d = runCatching { LocalDate.parse(performed.take(10)) }.getOrNull() ?: continue
                add(Priced(currency, d, amount))
            }
        }
        /**
         * Rows that exist but all fall outside the window still give a Spend, with zero months.
         */
        if (priced.isEmpty()) return null

        // Dominant currency: most priced rows, latest date breaking a tie.
        val group = priced.groupBy { it.currency }.entries.sortedWith { a, b ->
            val byCount = b.value.size.compareTo(a.value.size)
            // groupBy keeps first-seen order and the sort is stable, so a full tie goes to the
            // currency met first, expenses before records.
            if (byCount != 0) byCount else b.value.maxOf { it.date }.compareTo(a.value.maxOf { it.date })
        }.first().key

        val current = YearMonth.from(today)
        /**
         * Oldest first: with monthCount 6 and today in March, this yields October through March. A
         * monthCount of zero or less gives no months and a zero total.
         */
        val months = (monthCount - 1 downTo 0).map { back ->
            val month = current.minusMonths(back.toLong())
            val sum = priced.filter { it.currency == group && YearMonth.from(it.date) == month }
                .sumOf { it.amount }
            MonthSpend(month, sum)
        }
        /**
         * Built from all priced rows, including ones outside the window, just as the dominant
         * currency was.
         */
        val other = priced.map { it.currency }.distinct().filter { it != group }
        return Spend(group, months, months.sumOf { it.amount }, other)
    }

    /**
     * The battery-or-fuel trend, oldest first. Electric cars chart [Readings.socPercent];
     * combustion cars chart [Readings.fuelPercent]. Readings are the only events that carry
     * levels. Capped to the [limit] most recent.
     */
    fun levels(events: List<CarEvent>, battery: Boolean, limit: Int = 24): List<Level> {
        val out = ArrayList<Level>()
        for (e in events) {
            if (e.type != "reading") continue
            val percent = if (battery) e.readings?.socPercent else e.readings?.fuelPercent
            if (percent == null) continue
            // Readings without a parseable time are left out.
            val stamp = e.measuredAt ?: e.receivedAt
            val ts = HomeLogic.epochMillis(stamp) ?: continue
            out.add(Level(ts, percent, e.simulated))
        }
        // Sorting first makes takeLast keep the newest samples; a negative limit makes takeLast
        // throw.
        return out.sortedBy { it.atMs }.takeLast(limit)
    }

    /**
     * Whole days since the most recent service record, or `null` if nothing dated has been logged.
     * A most recent record dated after [today] also gives `null`.
     */
    fun daysSinceLastService(records: List<ServiceRecord>, today: LocalDate): Long? {
        val last = records
            .mapNotNull { it.performedOn }
            .mapNotNull { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
            .maxOrNull() ?: return null
        val days = ChronoUnit.DAYS.between(last, today)
        // Only the latest date is checked, so one future-dated record hides all earlier ones.
        return days.takeIf { it >= 0 }
    }

    /**
     * The odometer to show, or `null` only when there is neither an own number nor a reading.
     * A simulated reading fills in an otherwise empty car but never overwrites an own number;
     * a real reading and the own number are combined by taking the bigger. Only a reading shown
     * on its own keeps its simulated flag.
     */
    fun shownOdometer(ownKm: Double?, readingKm: Double?, readingSimulated: Boolean): ShownOdometer? =
        when {
            readingKm == null -> ownKm?.let { ShownOdometer(it, simulated = false) }
            ownKm == null -> ShownOdometer(readingKm, readingSimulated)
            // The simulated value must not overwrite the logged distance the user entered.
            readingSimulated -> ShownOdometer(ownKm, simulated = false)
            else -> ShownOdometer(maxOf(ownKm, readingKm), simulated = false)
        }
}
