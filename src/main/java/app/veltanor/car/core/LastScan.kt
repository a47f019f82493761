/*
 * Round-trips the most recent scan through JSON; toJson and parse must use the same keys, so
 * renaming a key on one side breaks restoring saved scans.
 */
package app.veltanor.car.core

import org.json.JSONArray
import org.json.JSONObject

/** The most recent scan, stored and restored as JSON. */
data class LastScan(
    val at: String?,
    val centerName: String?,
    val codes: List<String>,
    val answered: Boolean,
    val lampOn: Boolean?,
    val simulated: Boolean,
) {
    fun toJson(): JSONObject {
        val o = JSONObject()
            .putNullable("scannedAt", at)
            .putNullable("centerName", centerName)
            .put("answered", answered)
            .putNullable("lampOn", lampOn)
            .put("simulated", simulated)
        // Each code is wrapped in its own object under "code", which is the shape parse reads
        // back.
        val arr = codes.map { JSONObject().put("code", it) }
        return o.put("codes", JSONArray(arr))
    }

    companion object {
        fun parse(o: JSONObject?): LastScan? {
            if (o == null) return null
            // A missing answered flag reads as true and a missing simulated flag as false; codes
            // without a "code" string are dropped.
            return LastScan(
                at = o.str("scannedAt"),
                centerName = o.str("centerName"),
                codes = o.arr("codes")?.objects()?.mapNotNull { it.str("code") } ?: emptyList(),
                answered = o.bool("answered") ?: true,
                lampOn = o.bool("lampOn"),
                simulated = o.bool("simulated") ?: false,
            )
        }
    }
}
