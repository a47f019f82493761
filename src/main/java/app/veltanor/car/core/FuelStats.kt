package app.veltanor.car.core

/**
 * Fuel.stats returns one only with stretches at least 1 and positive distanceKm.
 */
class FuelStats(

    /** Fuel consumption in L/100 km. */
    val litersPer100Km: Double,

    /** Distance covered by complete stretches, km. */
    val distanceKm: Double,

    /** Liters poured into those stretches (excluding each stretch's reference fill). */
    val liters: Double,

    /** Complete stretches between full fills. */
    val stretches: Int,
)
