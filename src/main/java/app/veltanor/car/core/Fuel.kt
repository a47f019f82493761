package app.veltanor.car.core

/**
 * Fuel statistics by fill-to-fill computation. Counts only complete stretches: the reference
 * point is a full-tank fill (`fullTank == true`); the stretch's liters are all following
 * fill-ups through the next full fill. Without two such full fills there's no statistic.
 */
object Fuel {

    fun stats(expenses: List<Expense>): FuelStats? {
        val fills = expenses.filter { it.isFuel && (it.liters ?: 0.0) > 0 && it.odometerKm != null }
            .sortedBy { it.odometerKm }

        var km = 0.0
        var liters = 0.0
        var pendingLiters = 0.0
        var prev: Expense? = null
        var stretches = 0
        for (fill in fills) {
            // The reference fill's own liters are never counted; only fills after it feed the
            // stretch.
            if (prev != null) pendingLiters += fill.liters!!
            if (fill.fullTank == true) {
                // A full fill at the same or a lower odometer resets the reference without closing
                // a stretch. Example: full at 1000 km, 20 L at 1300 km, full 25 L at 1600 km gives
                // 45 L over 600 km, 7.5 L/100 km.
                if (prev != null && fill.odometerKm!! > prev.odometerKm!!) {
                    liters += pendingLiters
                    km += fill.odometerKm!! - prev.odometerKm!!
                    stretches++
                }
                pendingLiters = 0.0
                prev = fill
            }
        }
        if (stretches == 0 || km <= 0) return null
        return FuelStats(litersPer100Km = liters / km * 100, distanceKm = km, liters = liters, stretches = stretches)
    }

    /**
     * Distance covered from odometer readings: max − min of the non-null values; `null` if
     * fewer than two readings or no positive span.
     */
    fun distanceCovered(odometers: List<Double?>): Double? {
        val present = odometers.filterNotNull()
        if (present.size < 2) return null
        val span = present.max() - present.min()
        return span.takeIf { it > 0 }
    }
}
