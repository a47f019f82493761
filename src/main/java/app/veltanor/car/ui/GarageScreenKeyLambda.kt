package app.veltanor.car.ui

// Maps a list index to the key of the item at that index for 'items(list, key = ...)'.
internal class GarageScreenKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * key must give each item a distinct value; lazy lists reject duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
