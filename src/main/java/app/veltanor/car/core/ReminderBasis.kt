/*
 * Holds nullable details behind a reminder: its source, intervals in km and months, and when it
 * was last performed.
 */
package app.veltanor.car.core

data class ReminderBasis(
    val type: String?,
    val sourceTitle: String?,
    val documentDate: String?,
    val intervalKm: Double?,
    val intervalMonths: Int?,
    val lastPerformedOn: String?,
    val lastOdometerKm: Double?,
)
