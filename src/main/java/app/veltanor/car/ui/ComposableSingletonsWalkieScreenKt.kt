/*
 * Holds one composable lambda that renders three fixed notes in a vertically scrollable Column,
 * spaced 10 dp apart. Its ColumnScope receiver lets an outer Column host it.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.veltanor.car.R

object ComposableSingletonsWalkieScreenKt {
  internal val walkieLambda: @Composable ColumnScope.() -> Unit = {
    Column(
      Modifier.verticalScroll(rememberScrollState()),
      verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      // Iterating over the resource IDs emits one Muted body line per entry, in list order, so
      // adding a note only needs another ID here.
      listOf(
          R.string.wk_safe,
          R.string.wk_range,
          R.string.wk_place,
      ).forEach { Muted(stringResource(it), style = Type.body) }
    }
  }
}
