/*
 * Holds one record line: kind, name, quantity and amount, all nullable.
 */
package app.veltanor.car.core

data class RecordItem(val kind: String?, val name: String?, val quantity: Double?, val amount: Double?)
