/*
 * Keeps four fixed composable lambdas used as lazy list items for the reminder states and a watch
 * section. Each reads only string resources, so one stored instance renders the same text every
 * time it is reused.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.veltanor.car.R

object ComposableSingletonsPassportScreensKt {
  internal val remindersNotLoadedLambda: @Composable LazyItemScope.() -> Unit = {
    Muted(stringResource(R.string.reminders_not_loaded), style = Type.body)
  }

  internal val remindersNoPlanLambda: @Composable LazyItemScope.() -> Unit = {
    Text(stringResource(R.string.reminders_no_plan), style = Type.body)
  }

  internal val remindersNoneLambda: @Composable LazyItemScope.() -> Unit = {
    Muted(stringResource(R.string.reminders_none), style = Type.body)
  }

  /**
   * Emits two children into one list item: a heading in the title style, then a note through
   * Muted.
   */
  internal val watchLambda: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.watch_title),
        style = Type.title,
    )
    Muted(stringResource(R.string.watch_note), style = Type.body)
  }
}
