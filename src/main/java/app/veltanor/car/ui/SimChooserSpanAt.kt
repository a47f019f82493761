/*
 * Turns a per-item span function into the index-based span callback a lazy grid takes, passing the
 * scope through unchanged.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class SimChooserSpanAt(
  private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
  private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
    span(scope, items[index])
}
