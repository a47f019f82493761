/*
 * Draws one category chip for a list position: the item there is read as a category string and
 * labelled, shown as selected when it equals the shared category state, and stored into that state
 * when clicked.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class AddRecordItemContent(
    private val items: List<Any?>,
    private val categoryState: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val cat = items[index] as String
        val label = categoryLabel(cat)
        val selected = categoryState.value == cat
        // the click handler is kept until the state or the category changes
        val onClick = remember(categoryState, cat) { { categoryState.value = cat } }
        Chip(label, selected, onClick)
    }
}
