/*
 * Turns an item-to-content-type function into the index-based form a lazy list asks for.
 */
package app.veltanor.car.ui

import kotlin.jvm.internal.Lambda

internal class VehiclePickerContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
