/*
 * Key function that returns null for every item, whatever its value.
 */
package app.veltanor.car.ui

public object CentersNullItemKey : (Any?) -> Nothing? {
  public override fun invoke(item: Any?): Nothing? = null
}
