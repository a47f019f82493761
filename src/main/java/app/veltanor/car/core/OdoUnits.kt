package app.veltanor.car.core

import kotlin.math.roundToLong

/**
 * Per-vehicle odometer display unit (km or mi), persisted through a plain get/set on the `unit` /
 * `unit.{vehicleId}` keys. [miles] says which unit a vehicle's numbers are shown in.
 */
class OdoUnits(
    private val read: (key: String) -> String?,
    private val write: (key: String, value: String) -> Unit,
) {
    /** True when this vehicle's numbers are in miles. Falls back to the global key; unset → km. */
    fun miles(vehicleId: String?): Boolean {
        // Any value other than "mi", including an unknown one, counts as km.
        val raw = (vehicleId?.let { read("unit.$it") }) ?: read("unit")
        return raw == "mi"
    }

    /** Sets the unit for [vehicleId], or globally when null. */
    fun set(vehicleId: String?, miles: Boolean) {
        write(vehicleId?.let { "unit.$it" } ?: "unit", if (miles) "mi" else "km")
    }

    /**
     * A vehicle with no unit of its own adopts the global choice (falling back to km) and seeds its
     * own row; the global key is then reset to km.
     */
    fun adopt(vehicleId: String) {
        // A vehicle that already has its own unit is left unchanged, so repeat calls do nothing.
        if (read("unit.$vehicleId") != null) return
        // The global choice must be read before the next line resets it; swapping the two lines
        // would always seed km.
        write("unit.$vehicleId", if (miles(null)) "mi" else "km")
        write("unit", "km") // reset the global default
    }

    companion object {
        /** One mile is exactly 1.609344 kilometres. */
        const val KM_PER_MILE = 1.609344

        /**
         * 100 mi → 160.9344 → 161 km.
         */
        fun milesToKm(miles: Long): Long = (miles * KM_PER_MILE).roundToLong()

        /**
         * 161 km → 100.04 → 100 mi, so whole miles survive a round trip through km.
         */
        fun kmToMiles(km: Double): Long = (km / KM_PER_MILE).roundToLong()

        /**
         * A whole-number value typed in the vehicle's display unit → km. Empty or non-numeric
         * input gives an empty string.
         */
        fun typedToKm(typed: String, miles: Boolean): String {
            // Decimal input such as "12.5" fails toLongOrNull and gives an empty string.
            val n = typed.trim().toLongOrNull() ?: return ""
            return (if (miles) milesToKm(n) else n).toString()
        }

        /** A value stored in km → the vehicle's display unit, rounded; non-numeric gives empty. */
        fun kmToTyped(km: String, miles: Boolean): String {
            val n = km.trim().toDoubleOrNull() ?: return ""
            // In miles mode, "1000" km → 621.
            return (if (miles) kmToMiles(n) else n.roundToLong()).toString()
        }
    }
}
