/*
 * Holds a car's optional readings and converts them to and from JSON, with parse reading back the
 * keys that toJson writes.
 */
package app.veltanor.car.core

import org.json.JSONObject

/** Car readings; every value is optional and only present ones are written to JSON. */
data class Readings(
    val odometerKm: Double?,
    val socPercent: Double?,
    val rangeKm: Double?,
    val parked: Boolean?,
    val fuelPercent: Double? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        odometerKm?.let { put("odometerKm", it) }; socPercent?.let { put("socPercent", it) }
        rangeKm?.let { put("rangeKm", it) }; parked?.let { put("parked", it) }
        fuelPercent?.let { put("fuelPercent", it) }
    }
    companion object {
        /**
         * Returns null only when the object itself is null; otherwise it builds Readings from five
         * keys, each read through dbl or bool.
         */
        fun parse(o: JSONObject?): Readings? = o?.let {
            Readings(it.dbl("odometerKm"), it.dbl("socPercent"), it.dbl("rangeKm"), it.bool("parked"), it.dbl("fuelPercent"))
        }
    }
}
