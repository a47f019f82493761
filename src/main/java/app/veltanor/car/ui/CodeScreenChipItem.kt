/*
 * Draws the chip at one index of a pair list, labelled from a string resource and marked selected
 * when its key matches the shared kind state.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource

// Item content for 'items(list) { ... }': one selectable chip per (kind, label) pair.
internal class CodeScreenChipItem(
    private val items: List<Pair<String, Int>>,
    private val kind: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val (k, label) = items[index]
        val selected = kind.value == k
        // Remembered per state and key, so recomposition reuses the same tap handler instead of
        // building a new one.
        val onTap =
            remember(kind, k) { CodeScreenChipAction(k, kind) }
        Chip(stringResource(label), selected, onTap)
    }
}
