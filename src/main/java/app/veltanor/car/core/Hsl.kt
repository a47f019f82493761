/*
 * Converts packed RGB colors to HSL and back, so lightness can be changed while hue and saturation
 * stay the same.
 */
package app.veltanor.car.core

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * HSL-цвет: оттенок в градусах [0, 360), насыщенность и светлота в 0..1;
 * преобразование в RGB и обратно.
 */
internal data class Hsl(val h: Double, val s: Double, val l: Double) {
    /** Упакованный 0xRRGGBB без альфы. */
    val rgb: Int get() {
        // Chroma c, secondary component x and offset m; pure red (0, 1, 0.5) gives c=1, x=0, m=0.
        val c = (1 - abs(2 * l - 1)) * s
        val x = c * (1 - abs((h / 60) % 2 - 1))
        val m = l - c / 2
        // The 60-degree sector sets the channel order; mod 6 folds a hue of 360 back to sector 0.
        val (r, g, b) = when ((floor(h / 60).toInt()) % 6) {
            0 -> Triple(c, x, 0.0)
            1 -> Triple(x, c, 0.0)
            2 -> Triple(0.0, c, x)
            3 -> Triple(0.0, x, c)
            4 -> Triple(x, 0.0, c)
            else -> Triple(c, 0.0, x)
        }
        // Adding m lifts every channel; the clamp absorbs rounding overshoot.
        fun ch(v: Double) = ((v + m) * 255).roundToInt().coerceIn(0, 255)
        return (ch(r) shl 16) or (ch(g) shl 8) or ch(b)
    }

    /** Тот же оттенок и насыщенность с другой светлотой, зажатой в 0..1. */
    fun at(l: Double): Hsl = copy(l = l.coerceIn(0.0, 1.0))

    companion object {
        fun of(c: Int): Hsl {
            val r = ((c shr 16) and 0xFF) / 255.0
            val g = ((c shr 8) and 0xFF) / 255.0
            val b = (c and 0xFF) / 255.0
            val mx = maxOf(r, g, b)
            val mn = minOf(r, g, b)
            val l = (mx + mn) / 2
            val d = mx - mn
            // Grey has no hue or saturation, and this early return also avoids dividing by zero
            // below.
            if (d < 1e-9) return Hsl(0.0, 0.0, l)
            val s = d / (1 - abs(2 * l - 1))
            val rawH = when (mx) {
                // Adding 6 when g is below b keeps hues in the red sector non-negative.
                r -> (g - b) / d + (if (g < b) 6 else 0)
                g -> (b - r) / d + 2
                else -> (r - g) / d + 4
            }
            return Hsl((rawH * 60) % 360, s.coerceIn(0.0, 1.0), l)
        }
    }
}
