package app.veltanor.car.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

internal class SimChooserItemContent(
  private val items: List<Any?>,
  private val vm: AppViewModel,
) {
  // Each item is a (simulation id, label resource) pair; "known_code" gets the highlighted button.
  @Suppress("UNCHECKED_CAST")
  @Composable
  fun invoke(scope: LazyGridItemScope, index: Int) {
    // An item that is not a Pair throws ClassCastException here.
    val (id, labelRes) = items[index] as Pair<String, Int>
    // Tapping passes the simulation id to vm.triggerSim.
    OdoButton(stringResource(labelRes), { vm.triggerSim(id) }, Modifier.fillMaxWidth(), id == "known_code")
  }
}
