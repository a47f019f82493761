/*
 * Toggles the year: clicking 2019 selects it, and clicking 2019 again resets it to null.
 */
package app.veltanor.car.ui

import androidx.compose.runtime.MutableState

internal class YearToggle(private val y: Int, private val year: MutableState<Int?>) : () -> Unit {
    override fun invoke() {
        year.value = if (year.value == y) null else y
    }
}
