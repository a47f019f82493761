/*
 * Click handler for a make row. It stores the make's id and clears the model, year and search
 * query, so that earlier choices made under another make do not carry over.
 */
package app.veltanor.car.ui

import androidx.compose.runtime.MutableState
import app.veltanor.car.core.Make

internal class MakeSelected(
    private val mk: Make,
    private val makeId: MutableState<String?>,
    private val modelId: MutableState<String?>,
    private val year: MutableState<Int?>,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        makeId.value = mk.id; modelId.value = null; year.value = null; query.value = ""
    }
}
