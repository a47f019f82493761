/*
 * Returns the content type computed for the item stored at an index.
 */
package app.veltanor.car.ui

class RemindersWatchContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
