package app.veltanor.car.ui

// Default content type for every log row: always null.
internal object LogScreenDefaultKey : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
