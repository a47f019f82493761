/*
 * Holds the state kept between reads and converts it to and from JSON. toJson nests the two string
 * maps as objects and writes each reading under its field name, and parse reads the same keys
 * back.
 */
package app.veltanor.car.core

import org.json.JSONException
import org.json.JSONObject

/** Persisted state: open entries, faults and the last readings. */
data class SignalState(
    val open: Map<String, String> = emptyMap(),
    val faults: Map<String, String> = emptyMap(),
    val lastFuel: Double? = null,
    val lastSoc: Double? = null,
    val lastRange: Double? = null,
    val lastOdometer: Double? = null,
    val lastReadingAtMs: Long = 0L,
) {
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("open", JSONObject(open))
        .put("faults", JSONObject(faults))
        .putNullable("lastFuel", lastFuel)
        .putNullable("lastSoc", lastSoc)
        .putNullable("lastRange", lastRange)
        .putNullable("lastOdometer", lastOdometer)
        .put("lastReadingAtMs", lastReadingAtMs)

    companion object {
        /** Parses stored JSON; missing or malformed input yields the default state. */
        fun parse(raw: String?): SignalState {
            // Null or unparseable input returns the whole default state instead of throwing.
            val o = raw?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return SignalState()
            // Keeps only keys whose str lookup is non-null, and a missing object gives an empty
            // map.
            fun map(o: JSONObject?): Map<String, String> = o?.keys()?.asSequence()?.mapNotNull { k ->
                o.str(k)?.let { k to it }
            }?.toMap().orEmpty()
            return SignalState(
                open = map(o.obj("open")),
                faults = map(o.obj("faults")),
                lastFuel = o.dbl("lastFuel"),
                lastSoc = o.dbl("lastSoc"),
                lastRange = o.dbl("lastRange"),
                lastOdometer = o.dbl("lastOdometer"),
                lastReadingAtMs = o.long("lastReadingAtMs") ?: 0L,
            )
        }
    }
}
