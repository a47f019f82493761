package app.veltanor.car.core

/**
 * Battery state of charge for an EV. [percent] is the state of charge and [rangeKm] the
 * remaining range; either may be null when no reading is available. [measuredAt] is the
 * timestamp of the reading.
 */
data class BatterySoc(
    val percent: Double?,
    val rangeKm: Double?,
    val measuredAt: String?,
    /** How the battery value was obtained. */
    val origin: String?,
    /** True when the value is simulated rather than read from the car. */
    val simulated: Boolean,
    /** Why no live reading is available; null when the reading is live. */
    val reason: String?,
)
