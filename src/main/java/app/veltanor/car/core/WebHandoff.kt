package app.veltanor.car.core

/**
 * A link out to the web, with when it stops being valid (if known).
 */
class WebHandoff(
    val url: String,
    val expiresAt: String?,
)
