package app.veltanor.car.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.ranges.coerceIn

/**
 * The radar's geometry, as pure functions of metres and bearing.
 *
 * Distances are unit-free: callers pass the drawing radius and the radar looks
 * the same in any size.
 */
object Radar {
    const val NAMED = 6

    /** The farthest distance in metres the radar draws; anything beyond sits on the edge. */
    const val REACH = 500

    /** Ring distances in metres. */
    val RINGS = listOf(100, 300, REACH)

    /**
     * How far out [metres] sits, as a fraction of the radius: 0.17 at zero
     * up to 1 at [REACH]. Fixed scale, so a ring means the same radius every time.
     */
    fun reach(metres: Int): Float {
        // Negative metres count as 0 and anything past REACH as REACH. Example: 250 m gives t 0.5
        // and a reach of 0.585.
        val t = metres.coerceIn(0, REACH) / REACH.toFloat()
        return 0.17f + 0.83f * t
    }

    /**
     * Where a spot sits as a canvas offset — [bearing] in degrees clockwise
     * from up the screen, 0° pointing up. [r] is the drawing radius.
     */
    fun place(metres: Int, bearing: Int, r: Float): Pair<Float, Float> {
        val rr = r * reach(metres)
        val b = bearing.toDouble() * PI / 180
        // Screen y grows downward, so cos is negated. Bearing 90 at 500 m with r 100 gives about
        // (100, 0).
        return Pair((rr * sin(b)).toFloat(), (-rr * cos(b)).toFloat())
    }

    /**
     * Clamps [x] so a drawn thing of [half] half-width stays inside a square
     * room of half-size [room]. A [half] at least [room] collapses to the centre.
     */
    fun inside(x: Float, half: Float, room: Float): Float =
        if (half >= room) 0f else x.coerceIn(-(room - half), room - half)

    /**
     * Which note explains the radar's state, or null when there are spots to show.
     */
    fun note(relay: Boolean, answered: Boolean, shown: Boolean, spots: Int, hidden: Int): RadarNote? {
        // The order sets precedence: no relay outranks waiting, and an unshown radar outranks zero
        // spots. hidden only chooses between two notes.
        if (!relay) return RadarNote.NEEDS
        if (!answered) return RadarNote.WAIT
        if (!shown) return if (hidden > 0) RadarNote.HIDDEN else RadarNote.OFF
        if (spots == 0) return if (hidden > 0) RadarNote.OTHERS else RadarNote.EMPTY
        return null
    }
}
