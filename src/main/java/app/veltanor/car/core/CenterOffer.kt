/*
 * Describes an offer with per-key titles and bodies, an optional code and end value, and parses
 * one from a JSON object.
 */
package app.veltanor.car.core

import org.json.JSONObject

data class CenterOffer(
    val id: Int,
    val titles: Map<String, String>,
    val bodies: Map<String, String> = emptyMap(),
    val code: String? = null,
    val endsOn: String? = null,
) {
    companion object {
        fun parse(o: JSONObject): CenterOffer? {
            val titles = o.l10n("titles")
            // Parsing yields null when titles come back empty or id is missing; a blank code is
            // stored as null.
            if (titles.isEmpty()) return null
            val id = o.int("id") ?: return null
            return CenterOffer(
                id = id,
                titles = titles,
                bodies = o.l10n("bodies"),
                code = o.str("code")?.takeIf { it.isNotBlank() },
                endsOn = o.str("endsOn"),
            )
        }
    }
}
