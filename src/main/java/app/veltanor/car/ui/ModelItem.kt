/*
 * Renders one model row of a lazy list by index and runs a remembered ModelSelected when clicked.
 * The title is the localized model name, or else the id. The subtitle prefers the localized
 * family; otherwise it joins madeIn for the model's variants with up to two aliases.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.veltanor.car.core.CarModel
import app.veltanor.car.core.Catalog
import app.veltanor.car.core.pick

private class ModelItem(
    private val items: List<CarModel>, private val catalog: Catalog, private val lang: String,
    private val searching: Boolean,
    private val modelId: MutableState<String?>,
    private val makeId: MutableState<String?>,
    private val year: MutableState<Int?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, i: Int) {
        val md = items[i]
        // This is null when the catalog lacks the make or the make has no name for lang, and
        // listOfNotNull then drops it from the title.
        val maker = catalog.make(md.makeId)?.names?.pick(lang)?.text
        // Subtitle example with no family, madeIn null and aliases [A, B, C]: the subtitle is "A ·
        // B", or "X · A · B" when madeIn gives X. With nothing at all, it is an empty string
        // rather than null.
        PickRow(
            // While searching, the make name is prefixed to tell models of different makes apart.
            title = listOfNotNull(maker.takeIf { searching }, md.names.pick(lang)?.text ?: md.id).joinToString(" "),
            subtitle = md.family.pick(lang)?.text
                ?: (listOfNotNull(madeIn(catalog.variantsOf(md.id))) + md.aliases.take(2)).joinToString(" · "),
            selected = md.id == modelId.value,
            onClick = remember(modelId, md, makeId, year) { ModelSelected(md, modelId, makeId, year) },
        )
    }
}
