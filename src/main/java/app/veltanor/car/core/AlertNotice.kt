package app.veltanor.car.core

/** One warning to notify for: its tag, what to say, and how urgent it is. */
data class AlertNotice(
    val tag: String,
    val title: String?,
    val code: String?,
    val urgency: String?,
)
