/*
 * Renders one year chip of a lazy list by index, formatted by Fmt.year and selected when it equals
 * the current year. Its click handler is a YearToggle, which is rebuilt only when the state or the
 * year changes.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

private class YearItem(
    private val items: List<Int>,
    private val year: MutableState<Int?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, i: Int) {
        val y = items[i]
        Chip(Fmt.year(y), selected = year.value == y, onClick = remember(year, y) { YearToggle(y, year) })
    }
}
