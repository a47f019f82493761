package app.veltanor.car.ui

// Default contentType for 'items(list)': every item has a null content type.
internal object GarageScreenNullLambda : (Any?) -> Nothing? {
    /**
     * Returning null for every item gives all items one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
