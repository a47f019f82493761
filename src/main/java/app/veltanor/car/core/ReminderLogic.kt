package app.veltanor.car.core

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Pure reminder logic: derives display values and ordering from reminders whose due state
 * was already computed elsewhere.
 */
object ReminderLogic {

    /**
     * Null or unrecognized states map to UNKNOWN, which sorts last because sorted() orders by the
     * enum's ordinal.
     */
    fun tone(state: String?): ReminderTone = when (state) {
        "overdue" -> ReminderTone.OVERDUE
        "due_soon" -> ReminderTone.DUE_SOON
        "no_baseline" -> ReminderTone.NO_BASELINE
        "upcoming" -> ReminderTone.UPCOMING
        else -> ReminderTone.UNKNOWN
    }

    /**
     * Fraction of the reminder interval still left, clamped to 0..1.
     * Prefers distance, falls back to days from the last service to the due date. Returns
     * null when the interval can't be determined.
     */
    fun left(r: Reminder, today: LocalDate): Float? {
        val lastKm = r.basis?.lastOdometerKm
        // Requiring dueKm above lastKm avoids dividing by a zero or negative interval. Example:
        // due 15000, last 5000, remaining 2500 gives 0.25.
        if (r.remainingKm != null && r.dueKm != null && lastKm != null && r.dueKm > lastKm) {
            return (r.remainingKm / (r.dueKm - lastKm)).toFloat().coerceIn(0f, 1f)
        }
        val dueD = parseDay(r.dueOn)
        val lastD = parseDay(r.basis?.lastPerformedOn)
        if (dueD != null && lastD != null && dueD.isAfter(lastD)) {
            // A past due date gives a negative day count, which is clamped to 0. Example: 25 of
            // 100 days left gives 0.25.
            return (ChronoUnit.DAYS.between(today, dueD).toFloat() /
                ChronoUnit.DAYS.between(lastD, dueD)).coerceIn(0f, 1f)
        }
        return null
    }

    // Parses the date part (first 10 chars) of an ISO date/time; null when unparseable.
    private fun parseDay(s: String?): LocalDate? =
        s?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }

    /** Most-urgent first: state bucket, then least remaining km, then fewest remaining days. */
    fun sorted(items: List<Reminder>): List<Reminder> =
        items.sortedWith(
            compareBy<Reminder>(
                { tone(it.state).ordinal },
                { it.remainingKm ?: Double.MAX_VALUE },
                { it.remainingDays ?: Int.MAX_VALUE },
            ),
        )

    fun next(items: List<Reminder>): Reminder? = sorted(items).firstOrNull()
}
