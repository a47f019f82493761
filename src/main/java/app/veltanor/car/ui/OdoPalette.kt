package app.veltanor.car.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import app.veltanor.car.core.Look
import app.veltanor.car.core.ThemeSpec
import app.veltanor.car.core.ThemeStyle

/**
 * The Material colour slots every shared widget reads.
 *
 * The slots are computed, not hand-picked for each theme: each one is derived from a [Look]
 * token, and in-between shades such as [divider] are made by mixing two of them.
 */
data class OdoPalette(
    val background: Color,
    val text: Color,
    val title: Color,
    val muted: Color,
    val action: Color,
    val onAction: Color,
    val vivid: Color,
    val onVivid: Color,
    val card: Color,
    val raised: Color,
    val accentSurface: Color,
    val onAccentSurface: Color,
    val hair: Color,
    val divider: Color,
    val loud: Color,
    val onLoud: Color,
    /** Dark theme - chooses the day or night pair for [car]. */
    val night: Boolean,
    /** Whether this comes from the High contrast option. */
    val highContrast: Boolean = false,
    /** Optional visual treatments. Dark/light still drives the palette slots above. */
    val style: ThemeStyle = ThemeStyle(),
) {

    /** Ink for the control tiles: vivid lifted towards white at night, title mixed towards vivid
     * by day. */
    val car: Color
        get() = lerp(if (night) vivid else title, if (night) Color.White else vivid,
            if (night) 0.72f else 0.30f)

    /**
     * A hint of the theme's own colour pushed over the card: a slight gradient from a mix of
     * card and raised down to the plain card.
     */
    val tint: Brush
        get() = Brush.linearGradient(
            0.0f to lerp(card, raised, 0.5f),
            0.75f to card,
        )

    companion object {
        // Builds the palette for one theme in one mode, so each theme yields a separate day and
        // night palette. highContrast and style are taken from the theme as they are.
        fun of(theme: ThemeSpec, night: Boolean): OdoPalette {
            // Only one of the theme's two variants is read, chosen by night, and the same flag is
            // passed to Look.of, so the variant and the mode given to Look never disagree.
            val look = Look.of(if (night) theme.dark else theme.light, night,
                theme.highContrast)

            // accentSurface reuses the raised token and onAccentSurface reuses title, so within
            // this palette those pairs always hold the same colours; giving them their own values
            // has to happen here.
            return OdoPalette(
                background = look.ground.toColor(),
                text = look.ink.toColor(),
                title = look.title.toColor(),
                muted = look.muted.toColor(),
                action = look.accent.toColor(),
                onAction = look.onAccent.toColor(),
                vivid = look.vivid.toColor(),
                onVivid = look.onVivid.toColor(),
                card = look.tile.toColor(),
                raised = look.raised.toColor(),
                accentSurface = look.raised.toColor(),
                onAccentSurface = look.title.toColor(),
                hair = look.hair.toColor(),
                // A straight mix of muted towards the ground; none at all in high contrast.
                divider = Look.mix(look.muted, look.ground,
                    if (theme.highContrast) 0.0 else 0.25).toColor(),
                loud = look.loud.toColor(),
                onLoud = look.onLoud.toColor(),
                night = night, highContrast = theme.highContrast, style = theme.style,
            )
        }

        // Forces an opaque alpha onto an RGB int.
        private fun Int.toColor() = Color(0xFF000000L or toLong())
    }
}
