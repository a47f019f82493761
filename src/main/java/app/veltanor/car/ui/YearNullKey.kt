package app.veltanor.car.ui

// Default content type for every row: none.
private object YearNullKey : (Any) -> Any? { override fun invoke(item: Any): Any? = null }
