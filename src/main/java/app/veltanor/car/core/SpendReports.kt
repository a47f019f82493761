package app.veltanor.car.core

import java.time.LocalDate

/**
 * Pure "where your money went" math over the central [ServiceRecord] log and expenses, for a date
 * range. Groups priced work by currency (amounts in different currencies are never summed together)
 * and buckets them into a timeline (day/week/month) for a sparkline. Only not-deleted visits with an
 * amount and currency count as spend. Pure function of its inputs, so it leans on no clock or system
 * locale — first day of week is fixed Saturday.
 */
object SpendReports {

    /** Saturday-based calendar week containing [d] (Saturday→Friday). */
    fun weekStart(d: LocalDate): LocalDate = d.minusDays(((d.dayOfWeek.value + 1) % 7).toLong())

    private fun bucketStart(d: LocalDate, grouping: SpendGrouping): LocalDate = when (grouping) {
        SpendGrouping.DAY -> d
        // Saturday has value 6, and (6+1)%7 = 0, so it is its own start; Friday steps back 6 days.
        SpendGrouping.WEEK -> weekStart(d)
        SpendGrouping.MONTH -> d.withDayOfMonth(1)
    }

    /**
     * Expects a bucket start: for WEEK it just adds 6 days, so a mid-week date would give a wrong
     * end.
     */
    private fun bucketEnd(d: LocalDate, grouping: SpendGrouping): LocalDate = when (grouping) {
        SpendGrouping.DAY -> d
        SpendGrouping.WEEK -> d.plusDays(6)
        SpendGrouping.MONTH -> d.withDayOfMonth(d.lengthOfMonth())
    }

    fun build(
        records: List<ServiceRecord>,
        from: LocalDate,
        to: LocalDate,
        grouping: SpendGrouping,
        expenses: List<Expense> = emptyList(),
    ): SpendReport {
        // A reversed range is swapped rather than rejected, so the report always has from <= to.
        val start = if (from <= to) from else to
        val end = if (from <= to) to else from
        // Work counts if it was a not-deleted, in-range visit with an amount + currency. The other
        // in-range visits are counted as unpriced.
        val paid = ArrayList<Paid>()
        val odometers = ArrayList<Double?>()
        var unpriced = 0
        for (r in records) {
            val date = r.performedOn ?: continue
            // take(10) keeps the date prefix of a timestamp. An unparseable date drops the visit
            // entirely, so it is not even counted as unpriced.
            val d = runCatching { LocalDate.parse(date.take(10)) }.getOrNull() ?: continue
            if (r.deletedAt != null || d < start || d > end) continue
            // The odometer is kept for unpriced in-range visits too.
            odometers.add(r.odometerKm)
            val amount = r.totalAmount
            val currency = r.currency
            if (amount == null || currency.isNullOrBlank()) {
                unpriced += 1
                continue
            }
            paid.add(Paid(d, amount, currency, "maintenance"))
        }
        // Expenses count the same way, and share the odometers so the range's drive distance includes them.
        for (e in expenses) {
            val d = runCatching { LocalDate.parse(e.spentOn.take(10)) }.getOrNull() ?: continue
            // Expenses have no deleted check, and a blank currency is skipped rather than counted
            // as unpriced.
            if (d < start || d > end || e.currency.isBlank()) continue
            odometers.add(e.odometerKm)
            paid.add(Paid(d, e.amount, e.currency, e.category))
        }

        // Bucket skeleton from the range snapped to the grouping (first clipped to start,
        // last clipped to end downstream when slicing).
        val bucketStarts = mutableListOf<LocalDate>()
        // With MONTH and Jan 15 to Mar 3, the starts are Jan 1, Feb 1 and Mar 1.
        var b = bucketStart(start, grouping)
        while (b <= end) {
            bucketStarts.add(b)
            b = bucketEnd(b, grouping).plusDays(1)
        }

        // Each currency gets the same buckets, empty ones included. Currencies are ordered by
        // payment count, with ties broken by code.
        val currencies = paid.groupBy { it.currency }
            .map { (currency, list) ->
                val buckets = bucketStarts.map { s ->
                    val e = bucketEnd(s, grouping)
                    val inBucket = list.filter { !it.date.isBefore(s) && !it.date.isAfter(e) }
                    // The first bucket of that example is reported as Jan 15 to Jan 31.
                    SpendBucket(maxOf(s, start), minOf(e, end), inBucket.sumOf { it.amount }, inBucket.size)
                }
                CurrencyReport(
                    currency = currency,
                    total = list.sumOf { it.amount },
                    count = list.size,
                    buckets = buckets,
                    byCategory = list.groupBy { it.category }
                        .map { (cat, l) -> cat to l.sumOf { it.amount } }
                        .sortedByDescending { it.second },
                )
            }
            .sortedWith(compareByDescending<CurrencyReport> { it.count }.thenBy { it.currency })

        return SpendReport(start, end, grouping, currencies, unpriced, Fuel.distanceCovered(odometers))
    }

    private class Paid(val date: LocalDate, val amount: Double, val currency: String, val category: String)
}
