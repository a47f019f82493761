package app.veltanor.car.ui

/** One vector layer: a role, its path data [d] and a stroke width (0 unless given). */
class CarArtLayer(
    val role: String,
    val d: String,
    val strokeWidth: Float = 0f,
)
