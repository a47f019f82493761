/*
 * Turns an item-to-key function into the index-based key a lazy list asks for.
 */
package app.veltanor.car.ui

import kotlin.jvm.internal.Lambda

internal class VehiclePickerKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
