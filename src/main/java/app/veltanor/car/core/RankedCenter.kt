package app.veltanor.car.core

/**
 * A service center with its distance [km] (null when unknown), whether that
 * distance is [approximate], and its [fit] score.
 */
data class RankedCenter(val center: ServiceCenter, val km: Double?, val approximate: Boolean = false, val fit: Int = 0)
