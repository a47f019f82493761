/*
 * Holds one reminder; only id and state are non-null, while due, remaining and basis values may be
 * absent.
 */
package app.veltanor.car.core

data class Reminder(
    val id: String,
    val key: String?,
    val title: String?,
    val state: String,
    val dueKm: Double?,
    val dueOn: String?,
    val remainingKm: Double?,
    val remainingDays: Int?,
    val basis: ReminderBasis?,
)
