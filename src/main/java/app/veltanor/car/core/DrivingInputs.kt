package app.veltanor.car.core

/** Raw readings handed to [DrivingPolicy.decide]; all optional. */
data class DrivingInputs(
    /** `CarUxRestrictionsManager#isRequiresDistractionOptimization`, when the car reports it. */
    val uxRequiresDistractionOptimization: Boolean?,
    /** The current gear reading; null = unknown. */
    val gear: Int?,
    /** Fallback when gear is unknown: whether the speed reading says the car is moving. */
    val movingBySpeed: Boolean? = null,
)
