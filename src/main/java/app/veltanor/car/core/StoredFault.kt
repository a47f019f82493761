/*
 * Pairs a fault code with a Long timestamp; equality compares both fields.
 */
package app.veltanor.car.core

data class StoredFault(val code: String, val timestamp: Long)
