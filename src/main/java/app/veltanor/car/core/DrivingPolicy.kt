package app.veltanor.car.core

/**
 * The driver-distraction decision.
 *
 * System UX restrictions decide when they are present. Otherwise a known gear other than PARK,
 * or an unknown gear while the car is known to be moving, is [ScreenMode.RESTRICTED]; everything
 * else is [ScreenMode.FULL].
 */
object DrivingPolicy {

    /** Android `CarPropertyManager` VehicleGear value for PARK. */
    const val GEAR_PARK = 4

    fun decide(inputs: DrivingInputs): ScreenMode {
        // System UX restrictions are authoritative when present.
        if (inputs.uxRequiresDistractionOptimization == true) return ScreenMode.RESTRICTED
        // An explicit false gives FULL even in a forward gear; only a null reading falls through
        // to gear and speed.
        if (inputs.uxRequiresDistractionOptimization == false) return ScreenMode.FULL
        // Restrictions silent (or unreadable): the gear decides. Unknown gear while the car is
        // known to be moving is RESTRICTED.
        when {
            // A known gear wins over speed, so PARK gives FULL even when movingBySpeed is true.
            inputs.gear != null -> if (inputs.gear != GEAR_PARK) return ScreenMode.RESTRICTED
            inputs.movingBySpeed == true -> return ScreenMode.RESTRICTED
        }
        return ScreenMode.FULL
    }
}
