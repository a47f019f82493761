package app.veltanor.car.core

import org.json.JSONObject

/**
 * Owner-made themes parsed from JSON, together with the car screen theme pick
 * [carThemeId] and its timestamp [carThemeAt].
 */
data class OwnerThemes(
    val themes: List<ThemeSpec>,
    val carThemeId: String?,
    val carThemeAt: String?,
) {
    companion object {
        const val PREFIX = "my_"

        val NONE = OwnerThemes(emptyList(), null, null)

        /**
         * Keeps the themes that parse, carry the `my_` prefix and are marked
         * for the car screen, one per id; themes that fail to parse are skipped.
         */
        fun parse(raw: String): OwnerThemes {
            // Throws JSONException when raw is not a JSON object or has no "themes" array.
            val d = JSONObject(raw)
            // A theme that fails to parse is dropped alone. distinctBy keeps the first kept theme
            // per id.
            val list = d.getJSONArray("themes").objects().mapNotNull { runCatching { Catalog.parseTheme(it) }.getOrNull() }
                .filter { it.id.startsWith(PREFIX) && it.onCarScreen }
                .distinctBy { it.id }
            return OwnerThemes(list, d.str("carThemeId"), d.str("carThemeAt"))
        }
    }
}
