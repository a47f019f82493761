/*
 * Holds a parsed service-center directory and answers lookups against it. parse builds centers,
 * cities, fault routes and maintenance routes from a JSONObject, skipping malformed entries.
 * servicesForCode or servicesForMaintenance turn a fault code or a maintenance key into service
 * names. Those names can feed rank, which filters centers by city and service fit, measures
 * haversine distance from the origin and sorts the result.
 */
package app.veltanor.car.core

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

/** The directory: centers + cities + fault routing. */
data class Directory(
    val centers: List<ServiceCenter> = emptyList(),
    val cities: List<CityRef> = emptyList(),
    val services: List<String> = emptyList(),
    val routing: List<FaultRoute> = emptyList(),
    val maintenance: Map<String, List<String>> = emptyMap(),
) {
    /** services to seek for a due maintenance [key]; empty if untracked. */
    fun servicesForMaintenance(key: String?): List<String> = maintenance[key].orEmpty()

    fun city(key: String?): CityRef? = cities.firstOrNull { it.key == key }

    fun center(id: Int?): ServiceCenter? = centers.firstOrNull { it.id == id }

    /** cities that actually have at least one center. */
    val citiesWithCenters: List<CityRef>
        get() = cities.filter { ref -> centers.any { it.city == ref.key } }

    /**
     * The service(s) to seek for a report. Uses the code's own definition services when present;
     * otherwise longest-prefix fault routing (system-prefix specificity), falling back to diagnostics.
     */
    fun servicesForCode(code: String?, ofDefinition: List<String> = emptyList()): List<String> {
        if (ofDefinition.isNotEmpty()) return ofDefinition
        // A null code becomes an empty string, which only matches a route whose prefix is empty.
        val clean = code?.trim()?.uppercase().orEmpty()
        // The longest matching prefix wins: for code "p0301" with routes "P" and "P03", both match
        // and "P03" is used.
        return routing
            .filter { clean.startsWith(it.prefix) }
            .maxByOrNull { it.prefix.length }
            ?.services
            ?: listOf("diagnostics")
    }

    /** Ranking order: fit tier, distance (ties within 0.05 km), known distance first,
     *  make-specialist, verified, rating, id. [makeId] biases to that make's specialists. */
    fun rank(
        origin: Origin? = null,
        services: List<String> = emptyList(),
        makeId: String? = null,
        cityKey: String? = null,
    ): List<RankedCenter> =
        centers.mapNotNull { center ->
            if (cityKey != null && center.city != cityKey) null else {
            val fit = when {
                // Fit 0 means no services were asked for or the center offers the first, primary
                // service. For services [brakes, tires], a center offering only tires gets fit 1.
                services.isEmpty() || center.services.contains(services.first()) -> 0
                services.any { center.services.contains(it) } -> 1
                // A center matching none of the services but offering diagnostics stays in as fit
                // 2; any other center is dropped.
                center.services.contains("diagnostics") -> 2
                else -> return@mapNotNull null
            }
            // The center's own point is preferred; without it, the point of its city from this
            // directory is used.
            val location = center.point ?: city(center.city)?.point
            val distance = if (origin != null && location != null) distanceKm(origin.point, location) else null
            // The flag is true when the origin is approximate or the center has no point of its
            // own.
            RankedCenter(center, distance, !((origin?.approximate == true).not() && center.point != null), fit)
        }
        }.sortedWith { a, b ->
            when {
                a.fit != b.fit -> a.fit.compareTo(b.fit)
                // Distances within 0.05 km count as tied, so 1.20 and 1.23 km fall through to the
                // later criteria.
                a.km != null && b.km != null && kotlin.math.abs(a.km - b.km) > 0.05 -> a.km.compareTo(b.km)
                // When exactly one distance is unknown, the center with a known distance sorts
                // first.
                a.km == null != (b.km == null) -> if (a.km == null) 1 else -1
                makeId != null && (a.center.makeIds.contains(makeId) != b.center.makeIds.contains(makeId)) ->
                    if (a.center.makeIds.contains(makeId)) -1 else 1
                a.center.verified != b.center.verified -> if (a.center.verified) -1 else 1
                (a.center.ratingAverage ?: 0.0) != (b.center.ratingAverage ?: 0.0) ->
                    (b.center.ratingAverage ?: 0.0).compareTo(a.center.ratingAverage ?: 0.0)
                else -> a.center.id.compareTo(b.center.id)
            }
        }

    companion object {
        val EMPTY = Directory()

        fun parse(o: JSONObject): Directory = Directory(
            centers = o.arr("centers")?.objects()?.mapNotNull { ServiceCenter.parse(it) }.orEmpty(),
            cities = o.arr("cities")?.objects()?.mapNotNull { c ->
                CityRef(c.str("key") ?: return@mapNotNull null, c.l10n("names"),
                    GeoPoint(c.dbl("lat") ?: return@mapNotNull null, c.dbl("lng") ?: return@mapNotNull null))
            }.orEmpty(),
            services = o.arr("services")?.strings().orEmpty(),
            routing = o.arr("faultRouting")?.objects()?.mapNotNull { r ->
                val prefix = r.str("prefix")?.uppercase() ?: return@mapNotNull null
                // Routes lacking a prefix or a services array are skipped; prefixes are uppercased
                // to match the uppercased code in servicesForCode.
                FaultRoute(prefix, r.arr("services")?.strings() ?: return@mapNotNull null)
            }.orEmpty(),
            maintenance = o.obj("maintenanceRouting")?.let { mr ->
                mr.keys().asSequence().associateWith { k -> mr.arr(k)?.strings().orEmpty() }
            } ?: emptyMap(),
        )
    }
}

/** Great-circle (haversine) distance in km; 12742 is the Earth's diameter. */
fun distanceKm(a: GeoPoint, b: GeoPoint): Double {
    // Converts degrees to radians for the trigonometric calls.
    fun rad(d: Double) = d * Math.PI / 180
    val h = sin((rad(b.lat - a.lat)) / 2.0).pow(2.0) +
        cos(rad(a.lat)) * cos(rad(b.lat)) * sin(rad(b.lng - a.lng) / 2.0).pow(2.0)
    // Clamping to 1 keeps rounding error from pushing asin outside its domain.
    return 12742.0 * asin(minOf(1.0, sqrt(h)))
}
