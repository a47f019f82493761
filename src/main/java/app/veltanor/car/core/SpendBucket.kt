package app.veltanor.car.core

import java.time.LocalDate

/** One bucket of the spend timeline (the first/last bucket are clipped to the range edges). */
class SpendBucket(
    val start: LocalDate,
    val end: LocalDate,
    /** Sum of payments that dropped into this bucket, in the currency's unit. */
    val amount: Double,
    val count: Int,
)
