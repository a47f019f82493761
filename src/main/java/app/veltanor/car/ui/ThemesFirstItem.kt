/*
 * Draws one theme row: it looks up the spec at the given index and calls ThemeRow with vm and
 * true.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class ThemesFirstItem(
    private val items: List<app.veltanor.car.core.ThemeSpec>,
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val theme = items[index]
        ThemeRow(vm, theme, true)
    }
}
