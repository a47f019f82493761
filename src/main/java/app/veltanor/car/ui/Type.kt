/*
 * Shared text styles: four fixed ones, all in PlexArabic, are built once. Three more depend on the
 * palette and so can only be read during composition.
 */
package app.veltanor.car.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** App text styles; display, title and section take the palette's title color. */
object Type {
    /**
     * Body and button share the 21sp size. Button adds SemiBold weight and a tighter 30sp line
     * height.
     */
    val body: TextStyle =
        TextStyle(fontSize = 21.sp, fontWeight = FontWeight.Normal, fontFamily = PlexArabic, lineHeight = 32.sp)
    val small: TextStyle =
        TextStyle(fontSize = 17.sp, fontWeight = FontWeight.Normal, fontFamily = PlexArabic, lineHeight = 26.sp)
    val nav: TextStyle =
        TextStyle(fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = PlexArabic, lineHeight = 20.sp)
    val button: TextStyle =
        TextStyle(fontSize = 21.sp, fontWeight = FontWeight.SemiBold, fontFamily = PlexArabic, lineHeight = 30.sp)
    val display: TextStyle
        @Composable @ReadOnlyComposable get() = baseDisplay.copy(color = LocalPalette.current.title)
    val title: TextStyle
        @Composable @ReadOnlyComposable get() = baseTitle.copy(color = LocalPalette.current.title)
    val section: TextStyle
        @Composable @ReadOnlyComposable get() = baseSection.copy(color = LocalPalette.current.title)
}
