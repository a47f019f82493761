/*
 * Draws one log row: it looks up the entry at the given index and renders it with LogRow and vm.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LogScreenItem(
    private val items: List<app.veltanor.car.core.LogEntry>,
    private val vm: AppViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        LogRow(vm, entry)
    }
}
