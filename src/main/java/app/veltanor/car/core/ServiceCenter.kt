/*
 * Builds a ServiceCenter from one JSON object. It returns null when the names map is empty or the
 * id is missing. Every other field falls back to its default when its key is absent.
 */
package app.veltanor.car.core

import org.json.JSONArray
import org.json.JSONObject

data class ServiceCenter(
    val id: Int,
    val names: Map<String, String>,
    val city: String,
    val descriptions: Map<String, String> = emptyMap(),
    val addresses: Map<String, String> = emptyMap(),
    val hours: Map<String, String> = emptyMap(),
    val point: GeoPoint? = null,
    val phone: String? = null,
    val whatsapp: String? = null,
    val services: List<String> = emptyList(),
    val makeIds: List<String> = emptyList(),
    val verified: Boolean = false,
    val ratingAverage: Double? = null,
    val ratingCount: Int = 0,
    val offers: List<CenterOffer> = emptyList(),
) {
    companion object {
        fun parse(o: JSONObject): ServiceCenter? {
            // The parse stops here, before any other key is read, so a parsed center always has at
            // least one name.
            val names = o.l10n("names").takeIf { it.isNotEmpty() } ?: return null
            // A point is created only when both coordinates are present. A lone lat or lng leaves
            // point null.
            val lat = o.dbl("lat")
            val lng = o.dbl("lng")
            // A missing id returns null from inside the argument list. Blank phone and whatsapp
            // values become null. Offers that CenterOffer.parse rejects are dropped without
            // failing the center.
            return ServiceCenter(
                id = o.int("id") ?: return null,
                names = names,
                city = o.str("city").orEmpty(),
                descriptions = o.l10n("descriptions"),
                addresses = o.l10n("addresses"),
                hours = o.l10n("hours"),
                point = if (lat != null && lng != null) GeoPoint(lat, lng) else null,
                phone = o.str("phone")?.ifBlank { null },
                whatsapp = o.str("whatsapp")?.ifBlank { null },
                services = o.arr("services")?.strings().orEmpty(),
                makeIds = o.arr("makeIds")?.strings().orEmpty(),
                verified = o.bool("verified") ?: false,
                ratingAverage = o.obj("rating")?.dbl("average"),
                ratingCount = o.obj("rating")?.int("count") ?: 0,
                offers = o.arr("offers")?.objects()
                    ?.mapNotNull { CenterOffer.parse(it) }.orEmpty(),
            )
        }
    }
}
