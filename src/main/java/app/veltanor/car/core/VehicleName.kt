package app.veltanor.car.core

/** A vehicle's name plus the two states a matched or unknown variant leaves. */
data class VehicleName(
    val text: String?,
    /** a catalog is loaded but the followed variant is not in it. */
    val archived: Boolean,
    /** the vehicle follows no variant, only the make, model and year the user typed. */
    val unknownVariant: Boolean,
)
