/*
 * Pairs a corrected code with its reason text; equality compares both fields.
 */
package app.veltanor.car.core

data class Suggestion(val correctedCode: String, val reason: String)
