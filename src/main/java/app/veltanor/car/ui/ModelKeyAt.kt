/*
 * Maps a row index to its model item's key through the given function.
 */
package app.veltanor.car.ui

private class ModelKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
