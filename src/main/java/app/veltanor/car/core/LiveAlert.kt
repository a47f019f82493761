package app.veltanor.car.core

/** A pattern alert from a live reading. `urgent` alerts are headlined before
 *  any other. */
class LiveAlert(
    val kind: String,
    val urgent: Boolean,
    val value: Double?,
    val code: String?,
)
