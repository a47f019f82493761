/*
 * Turns two brand colours into a full light or dark palette of packed 0xRRGGBB ints. of takes hue
 * and saturation from the accent surface colour, or from the action colour when the surface is
 * nearly grey. It then nudges lightness in 0.01 steps until the WCAG contrast ratios from contrast
 * and luminance are met. Background tones come from mix, which blends two colours channel by
 * channel. High contrast swaps text, hairline and divider colours for pure black or white, and
 * tile for the ground.
 */
package app.veltanor.car.core

import kotlin.math.roundToInt

/** The whole visual identity, derived once from a brand palette. */
data class Look(
    val ground: Int, val ink: Int, val title: Int, val muted: Int,
    val accent: Int, val onAccent: Int, val vivid: Int, val onVivid: Int,
    val accent2: Int, val tile: Int, val raised: Int,
    val hair: Int, val divider: Int, val loud: Int, val onLoud: Int,
) {
    companion object {
        fun of(colors: ThemeColors, dark: Boolean, highContrast: Boolean = false): Look {
            val ground = if (dark) 0x000000 else 0xFFFFFF
            val loudInk = if (dark) 0xFFFFFF else 0x000000

            var h = Hsl.of(rgb(colors.accentSurface))
            val a = Hsl.of(rgb(colors.action))
            // A surface below 0.12 saturation counts as grey, so a more saturated action colour
            // (above 0.2) drives the palette instead.
            if (h.s < 0.12 && a.s > 0.2) h = a
            // Near-white and near-black sources also count as neutral and keep saturation at most
            // 0.10, so the palette stays greyish.
            val neutral = h.s < 0.12 || h.l > 0.985 || h.l < 0.02
            // Example: s 0.20 becomes 0.28, s 0.40 is raised to 0.62 and s 0.95 is clamped to
            // 0.88.
            val s = if (neutral) minOf(h.s, 0.10) else if (h.s < 0.24) h.s + 0.08 else h.s.coerceIn(0.62, 0.88)

            // Near-black tinted with the brand hue, the dark ink candidate for text on fills.
            val inkDeep = Hsl(h.h, minOf(s, 0.6), 0.06).rgb

            var baseCand = if (neutral) s else if (s < 0.5) s + 0.06 else maxOf(s, 0.70)
            var base = Hsl(h.h, baseCand, if (dark) { if (neutral) 0.80 else 0.60 } else { if (neutral) 0.36 else 0.55 })
            // On dark, lift the base to a minimum luminance first, so every
            // contrast check below operates on the base actually drawn.
            var steps = 0
            while (dark && steps < 30 && luminance(base.rgb) < 0.22) { base = base.at(base.l + 0.01); steps++ }
            steps = 0
            // Lightness moves until the more legible ink reaches 4.5:1. It goes darker when white
            // is the chosen ink and lighter otherwise. The 40-step cap ends the loop even if the
            // target is never met.
            while (steps < 40 && contrast(base.rgb, inkOn(inkDeep, base.rgb)) < 4.5) {
                base = base.at(base.l + if (luminance(inkOn(inkDeep, base.rgb)) > 0.5) -0.01 else 0.01); steps++
            }
            // Mostly ground: on dark, a 0.89 blend lets 11% of the base show through.
            val tile = if (dark) mix(base.rgb, ground, 0.89) else mix(Hsl(h.h, s, 0.55).rgb, ground, 0.925)
            val raised = if (dark) mix(base.rgb, ground, 0.78) else mix(Hsl(h.h, s, 0.52).rgb, ground, 0.85)

            var fillHsl = Hsl(h.h, s, if (dark) { if (neutral) 0.80 else 0.64 } else { if (neutral) 0.28 else 0.46 })
            steps = 0
            // The fill must reach 4.5:1 against both raised and ground. It lightens on dark and
            // darkens on light, for up to 60 steps.
            while (steps < 60 && (contrast(fillHsl.rgb, raised) < 4.5 || contrast(fillHsl.rgb, ground) < 4.5)) {
                fillHsl = fillHsl.at(fillHsl.l + if (dark) 0.01 else -0.01); steps++
            }
            val fill = fillHsl.rgb

            // Example: hues from 60 up to 240 turn back 62 degrees (200 becomes 138), and others
            // turn forward 58 (300 becomes 358).
            val accent2Hue = if (h.h >= 60.0 && h.h < 240.0) (h.h - 62 + 360) % 360 else (h.h + 58) % 360
            val accent2 = Hsl(accent2Hue, if (neutral) 0.10 else 0.72, if (dark) 0.66 else 0.40)

            // Pushes lightness away from the background until it reaches 7:1 contrast or has taken
            // 40 steps, then returns whatever it reached.
            fun reads(start: Hsl, on: Int): Int {
                var c = start
                var i = 0
                while (i < 40 && contrast(c.rgb, on) < 7.0) { c = c.at(c.l + if (dark) 0.01 else -0.01); i++ }
                return c.rgb
            }
            val title = if (highContrast) loudInk else reads(Hsl(h.h, if (dark) s else s * 0.75, if (dark) 0.85 else 0.22), raised)
            val ink = if (highContrast) loudInk else reads(Hsl(h.h, minOf(s, if (dark) 0.30 else 0.42), if (dark) 0.94 else 0.11), raised)
            // Muted text is the ink blended toward the ground.
            val muted = if (highContrast) loudInk else mix(ink, ground, if (dark) 0.34 else 0.3)

            return Look(
                ground = ground, ink = ink, title = title, muted = muted,
                accent = fill, onAccent = inkOn(inkDeep, fill),
                vivid = base.rgb, onVivid = inkOn(inkDeep, base.rgb),
                accent2 = accent2.rgb, tile = if (highContrast) ground else tile, raised = raised,
                hair = if (highContrast) loudInk else mix(fill, ground, if (dark) 0.66 else 0.68),
                divider = if (highContrast) loudInk else mix(fill, ground, if (dark) 0.78 else 0.80),
                loud = loudInk, onLoud = ground,
            )
        }

        /** The more legible of the brand ink and white, measured not assumed. */
        private fun inkOn(inkDeep: Int, bg: Int) =
            if (contrast(inkDeep, bg) >= contrast(0xFFFFFF, bg)) inkDeep else 0xFFFFFF

        /**
         * Accepts hex with or without a leading #. The mask keeps only the low 24 bits, so
         * "#80FF0000" yields 0xFF0000.
         */
        fun rgb(hex: String): Int = hex.removePrefix("#").toLong(16).toInt() and 0xFFFFFF
        /**
         * Linear blend per channel: t 0 gives a and t 1 gives b, so black and white at 0.5 round
         * to 0x808080.
         */
        fun mix(a: Int, b: Int, t: Double): Int {
            fun ch(shift: Int) = (((a shr shift) and 0xFF) * (1 - t) + ((b shr shift) and 0xFF) * t).roundToInt()
            return (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
        }

        private fun lin(c: Int): Double {
            val v = c / 255.0
            // Converts an sRGB channel to linear light, as in the WCAG relative-luminance formula.
            return if (v <= 0.03928) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
        }
        fun luminance(c: Int) = 0.2126 * lin((c shr 16) and 0xFF) + 0.7152 * lin((c shr 8) and 0xFF) + 0.0722 * lin(c and 0xFF)
        /**
         * Gives the same ratio in either argument order, from 1.0 for equal colours to 21.0 for
         * black against white.
         */
        fun contrast(a: Int, b: Int): Double { val la = luminance(a); val lb = luminance(b); return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05) }
    }
}
