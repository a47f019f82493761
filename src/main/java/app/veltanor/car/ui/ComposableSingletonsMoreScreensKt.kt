/*
 * Keeps five fixed composable lambdas that are built once in this object and reused as lazy list
 * item content. Each one renders a single string resource. Each has a LazyItemScope receiver so it
 * can be passed straight to a list item, but none reads that scope, so its output depends only on
 * the resource and style.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.veltanor.car.R

object ComposableSingletonsMoreScreensKt {
  internal val unknownVariantNoteLambda: @Composable LazyItemScope.() -> Unit = {
    Text(stringResource(R.string.cap_unknown_variant_note), style = Type.body)
  }

  internal val screenAccessTitleLambda: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.screen_access_title),
        style = Type.section,
    )
  }

  internal val installUnverifiedLambda: @Composable LazyItemScope.() -> Unit = {
    Text(
        stringResource(R.string.screen_install_unverified),
        style = Type.body,
    )
  }

  /**
   * Both theme titles go through Muted with no style argument, unlike the three entries above,
   * which set a Type style.
   */
  internal val themesOwnTitleLambda: @Composable LazyItemScope.() -> Unit = {
    Muted(stringResource(R.string.themes_own_title))
  }

  internal val themesReadyTitleLambda: @Composable LazyItemScope.() -> Unit = {
    Muted(stringResource(R.string.themes_ready_title))
  }
}
