/*
 * Builds a snapshot of live vehicle values from a JSON reply: vitals and alerts come from its
 * "data" object, and the age comes from the outer one. Callers then read fresh and worst instead
 * of rechecking age or alert order.
 */
package app.veltanor.car.core

import org.json.JSONObject

/** Live vitals plus the pattern alerts that came with them.
 *  Every value is nullable: a sensor that is not reported stays null. */
class LiveReading(
    val rpm: Double?,
    val speed: Double?,
    val coolant: Double?,
    val oil: Double?,
    val volt: Double?,
    val fuel: Double?,
    val km: Double?,
    val per100: Double?,
    val minutes: Double?,
    val engine: Boolean,
    val simulated: Boolean,
    val alerts: List<LiveAlert>,
    val ageSeconds: Int,
) {
    /**
     * The bound is inclusive, so a reading exactly 30 seconds old still counts as fresh.
     */
    val fresh: Boolean get() = ageSeconds <= FRESH_SECONDS

    /** The first urgent alert, otherwise the first alert of any kind. */
    val worst: LiveAlert? get() = alerts.firstOrNull { it.urgent } ?: alerts.firstOrNull()

    companion object {
        const val FRESH_SECONDS = 30

        fun parse(o: JSONObject?): LiveReading? {
            // Returns null when either the object or its "data" child is absent.
            val d = o?.obj("data") ?: return null
            return LiveReading(
                rpm = d.dbl("rpm"),
                speed = d.dbl("speed"),
                coolant = d.dbl("coolant"),
                oil = d.dbl("oil"),
                volt = d.dbl("volt"),
                fuel = d.dbl("fuel"),
                km = d.dbl("km"),
                per100 = d.dbl("per100"),
                minutes = d.dbl("minutes"),
                engine = d.bool("engine") ?: false,
                simulated = d.bool("simulated") ?: false,
                alerts = d.arr("alerts")?.objects()?.mapNotNull { a ->
                    val kind = a.str("kind") ?: return@mapNotNull null
                    // Alerts without a kind are skipped; only the level "urgent" sets urgent, and
                    // any other or missing level gives false.
                    LiveAlert(
                        kind = kind,
                        urgent = a.str("level") == "urgent",
                        value = a.dbl("value"),
                        code = a.str("code"),
                    )
                } ?: emptyList(),
                ageSeconds = o.int("ageSeconds") ?: 0,
            )
        }
    }
}
