package app.veltanor.car.ui

// Maps a list index to the content type of the item at that index for 'items(list, contentType = ...)'.
internal class GarageScreenContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * index must be within items; a larger or stale index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
