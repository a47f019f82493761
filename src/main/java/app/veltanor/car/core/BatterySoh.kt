package app.veltanor.car.core

/**
 * State of health for an EV battery. A null [percent] means the value is not known.
 */
data class BatterySoh(
    val percent: Double?,
    /** Why there is no value. */
    val reason: String?,
    /** When the reading was taken, if known. */
    val measuredAt: String?,
    /** How the value was obtained. */
    val method: String?,
)
