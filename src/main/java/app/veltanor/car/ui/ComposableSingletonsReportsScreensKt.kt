/*
 * Holds one composable lambda with a ColumnScope receiver that emits a section heading and three
 * body lines about scanning. Inside a Column, these stack in the order written.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.veltanor.car.R

object ComposableSingletonsReportsScreensKt {
  internal val scanHowLambda: @Composable ColumnScope.() -> Unit = {
    Text(
      stringResource(R.string.scan_how_title),
      style = Type.section,
    )
    Text(stringResource(R.string.scan_how_phone), style = Type.body)
    Text(stringResource(R.string.scan_how_center), style = Type.body)
    Muted(stringResource(R.string.scan_screen_cannot), style = Type.body)
  }
}
