package app.veltanor.car.ui

// Default content type for every row: none.
private object ModelNullKey : (Any) -> Any? { override fun invoke(item: Any): Any? = null }
