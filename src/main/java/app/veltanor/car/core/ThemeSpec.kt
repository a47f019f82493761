package app.veltanor.car.core

/**
 * A selectable theme. [names] maps lang → display name. [light]/[dark] are the
 * theme's two resolved color sets; [highContrast] marks a stark preset.
 * [backgroundAssetId] is the theme's page image (null = flat), and
 * [cardOrder] is this theme's display order for the home cards.
 */
data class ThemeSpec(
    val id: String,
    val isDefault: Boolean,
    val names: Map<String, String>,
    val light: ThemeColors,
    val dark: ThemeColors,
    val highContrast: Boolean,
    val backgroundAssetId: String?,
    val cardOrder: List<String>,
    /** Where this theme may show; empty/absent = everywhere. */
    val appliesTo: List<String>?,
    /** The theme's tap sound asset, or null. */
    val tapSoundAssetId: String? = null,
    /** The theme's shape, pattern and motion. */
    val style: ThemeStyle = ThemeStyle(),
) {
    /** Whether the theme shows on the car screen (null/empty applies-to = yes). */
    val onCarScreen: Boolean
        get() = appliesTo.isNullOrEmpty() || appliesTo.contains("car_app")
}
