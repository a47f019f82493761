package app.veltanor.car.core

/**
 * No range check is made, so any Double is accepted for either coordinate.
 */
data class GeoPoint(

    /** Latitude, decimal degrees. */
    val lat: Double,

    /** Longitude, decimal degrees. */
    val lng: Double,
)
