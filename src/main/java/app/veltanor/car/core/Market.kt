package app.veltanor.car.core

/** A selectable market: its country `code` and its display name per UI locale in `names`. */
data class Market(val code: String, val names: Map<String, String>)
