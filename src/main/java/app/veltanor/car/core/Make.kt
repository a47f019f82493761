package app.veltanor.car.core

/** A car make. */
data class Make(val id: String, val names: Map<String, String>, val aliases: List<String>, val near: Boolean = false)
