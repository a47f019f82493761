/*
 * Pairs a city key and its per-key names with one geographic point.
 */
package app.veltanor.car.core

data class CityRef(
    val key: String,
    val names: Map<String, String>,
    val point: GeoPoint,
)
