package app.veltanor.car.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import java.io.File

private val OWN_LANGUAGE_NAMES =
    listOf("ar" to "العربية", "ckb" to "کوردی", "en" to "English", "fr" to "Français", "es" to "Español")

/** The VeltaNor mark (the theme's light/dark variant — never RTL-mirrored). */
@Composable
fun Logo(modifier: Modifier = Modifier, size: androidx.compose.ui.unit.Dp = 44.dp) {
    val p = LocalPalette.current
    // A background with luminance under 0.5 (black is 0) selects the variant drawn for dark
    // backgrounds.
    val dark = p.background.luminance() < 0.5f
    val cd = stringResource(R.string.cd_logo)
    // Forcing LTR here keeps the mark from being mirrored in right-to-left locales.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        Image(
            painter = painterResource(if (dark) R.drawable.logo_for_dark else R.drawable.logo_for_light),
            contentDescription = cd,
            modifier = modifier.height(size),
            contentScale = ContentScale.Fit,
        )
    }
}

/** Renders an asset by path, or nothing when absent or undecodable. */
@Composable
fun AssetImage(file: File?, contentDescription: String?, modifier: Modifier = Modifier, scale: ContentScale = ContentScale.Fit) {
    // Keyed on the path, so decoding runs again only when the path changes, not when the same
    // file's contents change.
    val bitmap = remember(file?.path) {
        // A decode that throws or returns null both yield null, so nothing is drawn.
        file?.let { runCatching { BitmapFactory.decodeFile(it.path)?.asImageBitmap() }.getOrNull() }
    }
    if (bitmap != null) Image(bitmap, contentDescription, modifier, contentScale = scale)
}

// ----- Root --------------------------------------------------------------------------------

@Composable
fun RootScreen(vm: AppViewModel, onLanguageChange: (String) -> Unit) {
    val p = LocalPalette.current
    Box(
        ground(Modifier.fillMaxSize(), p).pointerInput(Unit) {
            awaitEachGesture { awaitRootGesture(vm) }
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // Theme background image, dimmed over the ground for readability.
        (vm.assetFile(vm.activeTheme.backgroundAssetId))?.let { bg ->
            AssetImage(bg, null, Modifier.fillMaxSize(), ContentScale.Crop)
            // The scrim is added only when a background image exists.
            Box(Modifier.fillMaxSize().background(p.background.copy(alpha = 0.86f)))
        }
        when {
            // A required update takes precedence over both setup and the main shell.
            vm.mustUpdateTo != null -> UpdateScreen(vm, vm.mustUpdateTo!!)
            !vm.prefs.setupDone -> SetupFlow(vm, onLanguageChange)
            else -> Shell(vm, onLanguageChange)
        }
        // Drawn last so it sits above whichever screen is showing.
        MessageBar(vm)
    }
}
