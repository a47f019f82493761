/*
 * Holds one provider's status and timestamps, written out by toJson and read back by parse.
 */
package app.veltanor.car.core

import org.json.JSONObject

/**
 * A provider's [status] with the times of its last contact and last reading.
 */
data class ProviderState(val key: String, val status: String, val lastContactAt: String?, val lastReadingAt: String?) {
    fun toJson(): JSONObject =
        JSONObject().put("key", key).put("status", status)
            .putNullable("lastContactAt", lastContactAt).putNullable("lastReadingAt", lastReadingAt)

    companion object {
        fun parse(o: JSONObject?): ProviderState? {
            // A null object gives a null state rather than a default one.
            o ?: return null
            // A missing key or status reads as "none"; missing times stay null.
            return ProviderState(o.str("key") ?: "none", o.str("status") ?: "none",
                o.str("lastContactAt"), o.str("lastReadingAt"))
        }
    }
}
