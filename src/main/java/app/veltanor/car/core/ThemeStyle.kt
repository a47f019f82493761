package app.veltanor.car.core

import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The personality portion of a theme — shapes, background art, motion.
 */
data class ThemeStyle(
    val shape: String = "soft",
    val pattern: String = "trace",
    val motion: String = "standard",
) {
    /** Card/section corners for a base radius [r]. */
    fun box(r: Float): Corners = when (shape) {
        "sharp" -> Corners.all(min(12f, r * 0.45f))
        "cut" -> Corners.all(r * 0.6f, true)
        "leaf" -> Corners(r * 1.45f, r * 0.3f, r * 1.45f, r * 0.3f)
        "round" -> Corners.all(r * 1.5f)
        else -> Corners.all(r)
    }

    /** Pill (button/chip) half-ish radius for a control [height] tall. */
    fun pill(height: Float): Corners = when (shape) {
        "sharp" -> Corners.all(14f)
        "cut" -> Corners.all(height * 0.22f, true)
        "leaf" -> Corners(height * 0.5f, height * 0.14f, height * 0.5f, height * 0.14f)
        else -> Corners.all(height / 2f)
    }

    /** Transition duration scaled by motion tier (standard = unchanged). */
    fun millis(ms: Int): Int = when (motion) {
        "calm" -> (ms * 0.45f).roundToInt()
        "lively" -> (ms * 1.15f).roundToInt()
        else -> ms
    }

    /** Background motif draws at all (not when calm). */
    val drawsOn: Boolean get() = motion != "calm"

    /** Ambient drift is allowed (lively). */
    val ambient: Boolean get() = motion == "lively"

    companion object {
        /**
         * The first entry of each list is the fallback in of() and matches the constructor
         * default, so reordering a list changes what unknown input becomes.
         */
        val SHAPES = listOf("soft", "round", "sharp", "cut", "leaf")
        /**
         * "none" is a valid pattern of its own, unlike an unknown value, which falls back to
         * "trace".
         */
        val PATTERNS = listOf("trace", "waves", "reeds", "dunes", "bricks", "stars", "weave", "none")
        /**
         * Only "calm" and "lively" change millis(); for example, 400 ms becomes 180 when calm and
         * 460 when lively.
         */
        val MOTIONS = listOf("standard", "calm", "lively")

        /** Build from raw style strings, clamping unknowns to each list's first entry. */
        fun of(shape: String?, pattern: String?, motion: String?) = ThemeStyle(
            shape = shape?.takeIf { it in SHAPES } ?: SHAPES.first(),
            pattern = pattern?.takeIf { it in PATTERNS } ?: PATTERNS.first(),
            motion = motion?.takeIf { it in MOTIONS } ?: MOTIONS.first(),
        )
    }
}
