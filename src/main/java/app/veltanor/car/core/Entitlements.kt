package app.veltanor.car.core

import org.json.JSONObject

/** The entitlements block: plan, status, trial end and feature list. */
data class Entitlements(
    val plan: String?,
    val status: String?,
    val trialEndsAt: String?,
    val features: List<String>,
) {
    companion object {
        /** Parses the `entitlements` object; null when absent or unparseable. */
        fun parse(raw: String?): Entitlements? {
            if (raw == null) return null
            // Any failure while parsing, not only JSONException, yields null rather than a partial
            // result.
            val o = try {
                JSONObject(raw)
            } catch (_: Throwable) {
                return null
            }
            // Missing keys become null fields, and a missing features array becomes an empty list.
            return Entitlements(
                plan = str(o, "plan"),
                status = str(o, "status"),
                trialEndsAt = str(o, "trialEndsAt"),
                features = arr(o, "features")?.strings().orEmpty(),
            )
        }
    }
}
