/*
 * Returns the content type computed for the item at a given index.
 */
package app.veltanor.car.ui

class AddRecordContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
