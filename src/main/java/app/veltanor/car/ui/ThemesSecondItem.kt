/*
 * Draws one theme row from the spec at the given index through ThemeRow and vm, and the index must
 * lie within items.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ThemesSecondItem(
    private val items: List<app.veltanor.car.core.ThemeSpec>,
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val theme = items[index]
        // Third argument left at ThemeRow's default.
        ThemeRow(vm, theme)
    }
}
