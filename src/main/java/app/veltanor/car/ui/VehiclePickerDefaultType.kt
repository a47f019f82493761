/*
 * Content-type function that gives null for every item, with one shared INSTANCE.
 */
package app.veltanor.car.ui

import kotlin.jvm.internal.Lambda

internal class VehiclePickerDefaultType : Lambda<Void?>(1), Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null

    companion object {
        @JvmField
        val INSTANCE = VehiclePickerDefaultType()
    }
}
