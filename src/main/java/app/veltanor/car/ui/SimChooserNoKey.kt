package app.veltanor.car.ui

// Default item key for the simulator chooser grid: no key.
internal object SimChooserNoKey : (Any?) -> Any? {
  /**
   * Returns null for every item, whatever the item is.
   */
  override fun invoke(item: Any?): Any? = null
}
