/*
 * Holds one reading: timestamp text, percentage and method label, each nullable.
 */
package app.veltanor.car.core

data class SohPoint(
    val measuredAt: String?,
    val percent: Double?,
    val method: String?,
)
