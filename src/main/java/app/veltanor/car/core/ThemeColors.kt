package app.veltanor.car.core

import kotlin.text.Regex
import org.json.JSONObject

/**
 * One resolved color set (light or dark) for a theme. Every value is a
 * `#RRGGBB` hex string.
 */
data class ThemeColors(
    val background: String,
    val text: String,
    val action: String,
    val onAction: String,
    val accentSurface: String,
    val onAccentSurface: String,
    val divider: String,
) {
    companion object {
        /**
         * Exactly six hex digits after '#', so three-digit shorthand and eight-digit alpha forms
         * are rejected.
         */
        private val HEX = Regex("^#[0-9A-Fa-f]{6}$")

        /**
         * A present but malformed value yields null, the same as a missing key.
         */
        private fun parseColor(o: JSONObject, key: String): String? {
            val v = o.str(key)
            return v?.takeIf { it.matches(HEX) }
        }

        /** Null when [o] is null or any color is missing or not a valid hex. */
        fun parse(o: JSONObject?): ThemeColors? {
            if (o == null) return null
            // Any single missing or invalid color makes the whole set null; a partial set is never
            // returned.
            return ThemeColors(
                background = parseColor(o, "background") ?: return null,
                text = parseColor(o, "text") ?: return null,
                action = parseColor(o, "action") ?: return null,
                onAction = parseColor(o, "onAction") ?: return null,
                accentSurface = parseColor(o, "accentSurface") ?: return null,
                onAccentSurface = parseColor(o, "onAccentSurface") ?: return null,
                divider = parseColor(o, "divider") ?: return null,
            )
        }
    }
}
