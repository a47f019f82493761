/*
 * Parses raw JSON text into a Battery with nested soc, soh, sohTrend and consumption records. An
 * absent sub-object leaves its field null, and an absent sohTrend array gives an empty list.
 */
package app.veltanor.car.core

import org.json.JSONObject

data class Battery(
    val applicable: Boolean, val reason: String?, val powertrain: String?,
    val soc: BatterySoc?, val soh: BatterySoh?, val sohTrend: List<SohPoint>, val consumption: Consumption?,
) {
    companion object {
        /**
         * A null input returns null without any parsing.
         */
        fun parse(raw: String?): Battery? {
            if (raw == null) return null
            // Malformed JSON also yields null rather than throwing, so callers see one outcome for
            // both cases.
            val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
            val socObj = o.obj("soc")
            val sohObj = o.obj("soh")
            val consumptionObj = o.obj("consumption")
            // When the applicable field is missing it is treated as false, and a soc reading
            // without a simulated flag counts as not simulated.
            return Battery(
                applicable = o.bool("applicable") ?: false,
                reason = o.str("reason"),
                powertrain = o.str("powertrain"),
                soc = socObj?.let { s ->
                    BatterySoc(s.dbl("percent"), s.dbl("rangeKm"), s.str("measuredAt"), s.str("origin"), s.bool("simulated") ?: false, s.str("reason"))
                },
                soh = sohObj?.let { s -> BatterySoh(s.dbl("percent"), s.str("reason"), s.str("measuredAt"), s.str("method")) },
                sohTrend = o.arr("sohTrend")?.objects()?.map { t ->
                    SohPoint(t.str("measuredAt"), t.dbl("percent"), t.str("method"))
                } ?: emptyList(),
                consumption = consumptionObj?.let { c ->
                    Consumption(c.str("unit"), c.dbl("value"), c.str("reason"), c.dbl("distanceKm"), c.str("from"), c.str("to"))
                },
            )
        }
    }
}
