package app.veltanor.car.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// The shell: navigation rail, optional top bar and the screen area, which
// switches between screens by overlay and tab.
@Composable
private fun Shell(model: AppViewModel, onLanguageChange: (String) -> Unit) {
    // While an overlay page is open, the system back gesture/button closes the
    // overlay instead of leaving the activity.
    BackHandler(model.overlay != null) { model.overlay = null }
    // BoxWithConstraints supplies the maxHeight that decides the compact layout below.
    BoxWithConstraints(Modifier.fillMaxSize()) {
    // Short windows (below 420dp high): shrink vertical padding and spacing
    // so the content gets more vertical space.
    val compact = maxHeight < 420.dp
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        NavRail(model)
        // The rail takes its own width first, and weight(1f) gives this column all the remaining
        // width.
        Column(
            Modifier
                .weight(1f)
                .fillMaxHeight()
                .padding(horizontal = 24.dp, vertical = if (compact) 8.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // The top bar is skipped on short windows and on Home with an
            // active vehicle.
            val homeWithVehicle = model.tab == Tab.HOME && model.overlay == null && model.activeVehicle != null
            if (!compact && !homeWithVehicle) TopBar(model)
            // Keying on the overlay and tab pair fades on a change to either, and each child draws
            // from its own destructured pair, so the outgoing screen keeps its old content for the
            // whole 220 ms fade.
            Crossfade(
                targetState = model.overlay to model.tab,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                animationSpec = tween(220),
                label = "screen",
            ) { (overlay, tab) ->
                if (overlay == null) when (tab) {
                    Tab.HOME -> HomeScreen(model)
                    Tab.MAINTENANCE -> MaintenanceScreen(model)
                    Tab.LOG -> LogScreen(model)
                    Tab.CENTERS -> CentersScreen(model)
                    Tab.CODE -> CodeScreen(model)
                    Tab.ASSISTANT -> AssistantScreen(model)
                    Tab.CAPABILITIES -> CapabilitiesScreen(model)
                    Tab.THEMES -> ThemesScreen(model)
                    // Settings is the only screen that receives the language callback.
                    Tab.SETTINGS -> SettingsScreen(model, onLanguageChange)
                } else if (!model.shows(ScreenTools.of(overlay))) {
                    // The overlay's tool is not shown: react once per overlay
                    // instead of drawing its page.
                    LaunchedEffect(overlay) { launchOverlayEffect(model, overlay) }
                } else {
                    // An overlay page is drawn only when the model shows its tool.
                    OverlayPage(model, overlay)
                }
            }
        }
    }
    }
}
