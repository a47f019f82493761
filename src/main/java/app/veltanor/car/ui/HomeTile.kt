package app.veltanor.car.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import app.veltanor.car.core.ScreenTool

/**
 * One tile on the home grid: the [tool] it opens and how it draws its own face.
 */
class HomeTile(val tool: ScreenTool, val draw: @Composable RowScope.() -> Unit)
