package app.veltanor.car.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.veltanor.car.core.RankedCenter

/** Center row content; the row is highlighted when it is the focused center. */
internal class CentersRankedItem(
  private val items: List<RankedCenter>,
  private val vm: AppViewModel,
  private val service: String?,
  private val focus: Int?,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val center = items[index]
    // The row is highlighted only when focus equals this center's id; service is passed through
    // unchanged.
    CenterRow(vm, center, service, focus == center.center.id)
  }
}
