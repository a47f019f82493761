package app.veltanor.car.core

/**
 * A point distances are measured from. [approximate] marks a point that is
 * not exact; [cityKey] names the city it stands for, if any.
 */
data class Origin(val point: GeoPoint, val approximate: Boolean = false, val cityKey: String? = null)
