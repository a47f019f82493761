/*
 * Click handler that stores the variant's id as the selection. Clicking the selected variant again
 * leaves it selected.
 */
package app.veltanor.car.ui

import androidx.compose.runtime.MutableState
import app.veltanor.car.core.Variant

internal class VariantSelected(
    private val v: Variant, private val variantId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        variantId.value = v.id
    }
}
