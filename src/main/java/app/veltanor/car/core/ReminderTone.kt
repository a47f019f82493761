package app.veltanor.car.core

/** Display tone for a reminder state. */
enum class ReminderTone { OVERDUE, DUE_SOON, UPCOMING, NO_BASELINE, UNKNOWN }
