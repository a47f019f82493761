/*
 * Draws one row of a lazy vehicle list. The item at the index must be a Variant, or the cast
 * throws. The row is shown by VariantRow with a click handler that updates variantId.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.veltanor.car.core.Variant

internal class VehiclePickerItem(
    private val items: List<Any?>,
    private val vm: AppViewModel,
    private val variantId: MutableState<String?>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val v = items[index] as Variant
        // Keyed on the state and the variant, so the same handler survives recomposition and is
        // rebuilt only when either changes.
        val onClick = remember(variantId, v) { VariantSelected(v, variantId) }
        VariantRow(vm, v, onClick)
    }
}
