package app.veltanor.car.core

import kotlin.math.min

object CanvasScale {
    /** The fixed design canvas width. */
    const val WIDTH = 1040f

    /** The fixed design canvas height. */
    const val HEIGHT = 600f

    /** The tall variant's fixed canvas width. */
    const val TALL_WIDTH = 820f

    /**
     * The render scale for a measured [widthDp]×[heightDp] canvas, at most 1 and floored at 0.55.
     * A non-positive size yields 1. Tall faces (height above 1.1 × width) scale against
     * [TALL_WIDTH]; others against the [WIDTH]×[HEIGHT] canvas.
     */
    fun factor(widthDp: Float, heightDp: Float): Float {
        val raw = if (widthDp <= 0f || heightDp <= 0f) {
            1f
        } else if (heightDp > widthDp * 1.1f) {
            // Tall face: shrink by width only on the tall canvas.
            min(1f, widthDp / TALL_WIDTH)
        } else {
            // The tighter axis wins so both dimensions fit: 520×600 gives 0.5.
            min(1f, min(widthDp / WIDTH, heightDp / HEIGHT))
        }
        // The floor applies after the cap: 400×300 gives min(0.38, 0.5) = 0.38, raised to 0.55.
        return raw.coerceAtLeast(0.55f)
    }
}
