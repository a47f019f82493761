package app.veltanor.car.core

/** Result of normalizing a diagnostic code. */
data class NormalizedCode(val normalized: String, val baseCode: String, val suffix: String?, val isStandardDtc: Boolean)
