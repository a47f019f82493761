package app.veltanor.walkie

/** One car on the radar: its session key, how far (metres, 0..[Near.REACH]), which way (degrees
 *  from north, 0..359), and the car's name as its driver chose to show it (may be empty). */
data class Spot(
    val id: String,
    val metres: Int,
    val bearing: Int,
    val car: String,
)
