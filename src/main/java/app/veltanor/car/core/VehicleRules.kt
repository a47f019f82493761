/*
 * Turns a signal snapshot into the vehicle warnings that currently hold, each keyed by a rule name
 * and carrying a short text of the readings that triggered it.
 */
package app.veltanor.car.core

/**
 * Vehicle rules evaluated against the current signal snapshot.
 */
object VehicleRules {
    const val FUEL_LOW = "fuel_low"
    const val BATTERY_LOW = "battery_low"
    const val TIRE_PRESSURE_LOW = "tire_pressure_low"
    const val OIL_LEVEL_LOW = "oil_level_low"
    const val OIL_LEVEL_CRITICAL = "oil_level_critical"

    /** Percent of full charge below which [BATTERY_LOW] fires. */
    const val BATTERY_LOW_PERCENT = 15.0

    /** Rule key → stable code for each rule. */
    val CODES: Map<String, String> = mapOf(
        FUEL_LOW to "VSFUELLOW",
        BATTERY_LOW to "VSBATLOW",
        TIRE_PRESSURE_LOW to "VSTIRELOW",
        OIL_LEVEL_LOW to "VSOILLOW",
        OIL_LEVEL_CRITICAL to "VSOILCRIT",
    )

    /**
     * Rules are checked in a fixed order into a LinkedHashMap, so results list fuel, battery,
     * tires, then oil; an empty map means nothing fired.
     */
    fun active(s: SignalSnapshot): Map<String, String> {
        val out = LinkedHashMap<String, String>()

        if (s.fuelLowFlag == true) out[FUEL_LOW] = "FUEL_LEVEL_LOW=true" +
            (s.fuelPercent?.let { " fuel=$it%" } ?: "")

        // A null charge never fires; 14.9 fires, 15.0 does not.
        s.socPercent?.takeIf { it < BATTERY_LOW_PERCENT }?.let {
            out[BATTERY_LOW] = "battery=$it% (below 15%)"
        }

        // A wheel counts only when it has both a reading and a minimum and is strictly below it.
        val lowTires = s.tirePressuresKpa.filter { (wheel, value) ->
            s.tireMinimumKpa[wheel]?.let { value < it } == true
        }
        if (lowTires.isNotEmpty()) out[TIRE_PRESSURE_LOW] = lowTires.entries.joinToString("; ") { (wheel, value) ->
            "wheel $wheel: $value" + " kPa (min " + s.tireMinimumKpa[wheel] + " kPa)"
        }

        // Only levels 0 and 1 fire, so at most one oil rule appears; null or other values add
        // nothing.
        when (s.oilLevel) {
            0 -> out[OIL_LEVEL_CRITICAL] = "ENGINE_OIL_LEVEL=CRITICALLY_LOW"
            1 -> out[OIL_LEVEL_LOW] = "ENGINE_OIL_LEVEL=LOW"
        }

        return out
    }
}
