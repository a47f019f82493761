/*
 * Each entry in changes maps a key to a pair of nullable strings.
 */
package app.veltanor.car.core

data class Correction(val at: String?, val by: String?, val changes: Map<String, Pair<String?, String?>>)
