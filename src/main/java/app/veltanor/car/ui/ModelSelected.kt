/*
 * Click handler for a model row. It selects the model, sets the make to the model's own make so
 * that the two stay consistent, and clears the year.
 */
package app.veltanor.car.ui

import androidx.compose.runtime.MutableState
import app.veltanor.car.core.CarModel

internal class ModelSelected(
    private val md: CarModel,
    private val modelId: MutableState<String?>,
    private val makeId: MutableState<String?>,
    private val year: MutableState<Int?>,
) : () -> Unit {
    override fun invoke() {
        modelId.value = md.id; makeId.value = md.makeId; year.value = null
    }
}
