/*
 * Holds a prefix string paired with an ordered list of service names.
 */
package app.veltanor.car.core

data class FaultRoute(val prefix: String, val services: List<String>)
