/*
 * Stores one composable lambda that draws SimBadge, so callers can reuse a single instance.
 */
package app.veltanor.car.ui

import androidx.compose.runtime.Composable

object ComposableSingletonsHomeScreensKt {
  internal val simBadgeLambda: @Composable () -> Unit = {
    SimBadge()
  }
}
