/*
 * Provides a composable lambda that emits nothing, for places that require content but should show
 * none.
 */
package app.veltanor.car.ui

import androidx.compose.runtime.Composable

object ComposableSingletonsRootKt {
  internal val emptyRootLambda: @Composable () -> Unit = {
  }
}
