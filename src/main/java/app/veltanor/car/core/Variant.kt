package app.veltanor.car.core

/**
 * A catalog variant of a model: years, trim, powertrain, market,
 * infotainment, and the capabilities and screen access it offers.
 */
data class Variant(
    val id: String,
    val modelId: String,
    val yearFrom: Int?,
    val yearTo: Int?,
    val trim: Map<String, String>,
    val powertrain: String?,
    val market: String?,
    val infotainmentSystem: String?,
    val infotainmentVersion: String?,
    val capabilities: List<Capability>,
    val screenAccess: List<ScreenAccess>,
    val themeIds: List<String>?,
)
