/*
 * Maps a row index to its model item's content type through the given function.
 */
package app.veltanor.car.ui

private class ModelTypeAt(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
