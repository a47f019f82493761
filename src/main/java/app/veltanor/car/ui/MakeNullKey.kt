package app.veltanor.car.ui

// Default content type for every row: none.
private object MakeNullKey : (Any) -> Any? { override fun invoke(item: Any): Any? = null }
