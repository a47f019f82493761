/*
 * Turns an item-based content-type function into an index-based one over items.
 */
package app.veltanor.car.ui

internal class CentersItemContentType(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  public override fun invoke(index: Int): Any? = contentType(items[index])
}
