/*
 * Returns the key computed for the item at a given index.
 */
package app.veltanor.car.ui

class MaintenanceKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
