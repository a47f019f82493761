/*
 * Renders one make row of a lazy list by index, using the localized name or else the make's id as
 * the title. The row counts as selected when it matches the chosen make, or the current model's
 * make if none is chosen. Clicking runs a MakeSelected that is only rebuilt when one of its states
 * or the make changes.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.veltanor.car.core.CarModel
import app.veltanor.car.core.Make
import app.veltanor.car.core.pick

private class MakeItem(
    private val items: List<Make>, private val lang: String, private val model: CarModel?,
    private val makeId: MutableState<String?>,
    private val modelId: MutableState<String?>,
    private val year: MutableState<Int?>,
    private val query: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, i: Int) {
        val mk = items[i]
        PickRow(
            title = mk.names.pick(lang)?.text ?: mk.id,
            subtitle = null,
            // Without an explicit pick, the make of the current model counts as selected.
            selected = mk.id == (makeId.value ?: model?.makeId),
            onClick = remember(makeId, mk, modelId, year, query) { MakeSelected(mk, makeId, modelId, year, query) },
        )
    }
}
