/*
 * Plain value holder in which every field, value and unit included, may be null.
 */
package app.veltanor.car.core

data class Consumption(val unit: String?, val value: Double?, val reason: String?, val distanceKm: Double?, val from: String?, val to: String?)
