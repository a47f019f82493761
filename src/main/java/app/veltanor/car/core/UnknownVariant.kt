package app.veltanor.car.core

/**
 * The vehicle text as the driver read it for an unknown variant: make, model
 * and year. Any field may be null.
 */
data class UnknownVariant(
    val makeText: String?,
    val modelText: String?,
    val year: Int?,
)
