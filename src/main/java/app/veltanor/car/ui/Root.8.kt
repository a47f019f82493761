package app.veltanor.car.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.view.WindowCompat
import app.veltanor.car.R

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun Root(model: AppViewModel) {
    val palette = model.palette
    val view = LocalView.current
    // SideEffect runs after every successful composition, so the bar colours follow palette, route
    // and form-sheet changes without extra keys.
    androidx.compose.runtime.SideEffect {
        // If the view's context is not an Activity there is no window to style, and the bars are
        // left as they are.
        val window = (view.context as? Activity)?.window ?: return@SideEffect
        // Navy form sheets are the dashboard's dark screens.
        val dark = model.formSheet != null ||
            lifecycleDashboardDark(model.nav.route, model.activeVehicle?.effectiveOdometerWarn)
        // The status bar takes the palette background so it blends with the Surface below.
        window.statusBarColor = palette.bg.toArgb()
        WindowCompat.getInsetsController(window, view).apply {
            // "Light" bars mean dark icons, so a dark screen needs this false to keep the icons
            // readable.
            isAppearanceLightStatusBars = !dark
            isAppearanceLightNavigationBars = !dark
        }
    }
    CompositionLocalProvider(
        LocalPalette provides palette,
        LocalType provides Type.forPalette(palette),
    ) {
        // The empty state applies only to the lifecycle route. Other routes still render with no
        // active vehicle.
        val showNoCar = model.nav.route == Route.LIFECYCLE && model.activeVehicle == null
        // Collected as state so the cleared-focus dialog appears and disappears as the flow emits.
        val focus by model.focus.collectAsState()
        // testTagsAsResourceId exposes test tags as resource ids to UI Automator.
        // safeDrawingPadding keeps content clear of system bars, cutouts and the keyboard.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .semantics { testTagsAsResourceId = true }
                .safeDrawingPadding(),
            color = palette.bg,
            contentColor = palette.ink,
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                TopBar(model)
                // Both branches take weight(1f), so the top bar and bottom nav keep their natural
                // heights and the middle fills what is left.
                if (showNoCar)
                    // Empty state when no vehicle is active.
                    EmptyState(
                        title = androidx.compose.ui.res.stringResource(R.string.no_car_title),
                        body = androidx.compose.ui.res.stringResource(R.string.no_car_body),
                        modifier = Modifier.weight(1f),
                        actionLabel = androidx.compose.ui.res.stringResource(R.string.no_car_cta),
                        onAction = { model.openAddVehicle() },
                    )
                else
                    RouteScreen(
                        model,
                        waypoint = model.waypoint,
                        modifier = Modifier.weight(1f),
                    )
                BottomNav(model)
                // The petrol flag is passed as a lambda, so it is read when Group asks for it, not
                // captured at composition. The start date is recomputed on each recomposition.
                Group(
                    type = EntryType.EISPAKKIE,
                    startDate = todayString(),
                    wantZipEnabled = model.isChargeMetered,
                    petrolEnabled = { model.prefs.petrolModeEnabled },
                    onSave = { request -> model.completeGroup(request) },
                    onClose = { model.dismissFormSheet() },
                )
                // Tapping outside and the "keep" chip both end in dismissFocus. Only the other
                // chip calls focusArmer.
                if (focus is FocusState.Cleared) {
                    Dialog(onDismissRequest = { model.dismissFocus() }) {
                        Column(
                            modifier = Modifier
                                .clip(RoundedCornerShape(16.dp))
                                .background(palette.card)
                                .padding(24.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Text(androidx.compose.ui.res.stringResource(R.string.focus_cleared_title), style = Type.body)
                            Muted(androidx.compose.ui.res.stringResource(R.string.focus_cleared_body))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                            ) {
                                Chip(
                                    androidx.compose.ui.res.stringResource(R.string.focus_cleared_keep),
                                    selected = false,
                                    onToggle = { model.dismissFocus() },
                                )
                                Chip(
                                    androidx.compose.ui.res.stringResource(R.string.focus_cleared_change),
                                    selected = true,
                                    onToggle = { model.focusArmer() },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun TopBar(model: AppViewModel) {
    val palette = LocalPalette.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One pill showing the active vehicle.
            val vehicle = model.activeVehicle
            // With no vehicle the pill shows the add label, and taps are forwarded only when a
            // vehicle is active.
            val title = if (vehicle != null) vehicleTitle(model, vehicle)
                else androidx.compose.ui.res.stringResource(R.string.garage_add)
            // Screen readers hear the vehicle title wrapped in the current-car phrase, or the add
            // label alone when there is no vehicle.
            val description = if (vehicle != null)
                androidx.compose.ui.res.stringResource(R.string.cd_current_car, title) else title
            // fill = false lets the pill shrink to its content. Against the Spacer's equal weight
            // it can take at most half of the free width.
            Row(
                Modifier
                    .weight(1f, fill = false)
                    .defaultMinSize(minHeight = 64.dp)
                    .clip(pillShape(64.dp))
                    .background(palette.card)
                    .border(androidx.compose.foundation.BorderStroke(1.dp, palette.hair), pillShape(64.dp))
                    .clickable(role = Role.Button) { vehicle?.let { model.onVehicleTapped(it) } }
                    .semantics {
                        contentDescription = description
                    }
                    .padding(horizontal = 24.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title's own non-filling weight makes it ellipsize before the caret is pushed
                // out of the pill.
                Text(title, style = Type.section, maxLines = 1, softWrap = false,
                    overflow = TextOverflow.Ellipsis, color = palette.onAccentSurface,
                    modifier = Modifier.weight(1f, fill = false))
                Text("▾", style = Type.section, color = palette.onAccentSurface.copy(alpha = 0.7f))
            }
            Spacer(Modifier.weight(1f))
            // An in-progress sync outranks the last-sync time. If relTime gives null, an empty
            // string is inserted into the message.
            val syncText = when {
                model.syncing -> androidx.compose.ui.res.stringResource(R.string.sync_in_progress)
                model.prefs.lastSyncAt != null ->
                    androidx.compose.ui.res.stringResource(R.string.sync_last, relTime(model.prefs.lastSyncAt) ?: "")
                else -> androidx.compose.ui.res.stringResource(R.string.sync_never)
            }
            // Capped at 320dp and one line so a long status cannot crowd the pill or the refresh
            // button.
            Muted(syncText, modifier = Modifier.widthIn(max = 320.dp), maxLines = 1)
            // Disabled while syncing, so a second sync cannot be started from here until the
            // current one ends.
            IconAction(
                "M21 4.5V9Q21 9.3 20.78 9.53Q20.55 9.75 20.25 9.75H15.75Q15.45 9.75 15.22 9.53Q15 9.3 15 9Q15 8.7 15.22 8.47Q15.45 8.25 15.75 8.25H18.45L17.06 6.87Q16.05 5.86 14.71 5.27Q13.36 4.69 11.81 4.69H11.77Q11.77 4.69 11.75 4.69Q11.74 4.69 11.74 4.69Q10.22 4.69 8.87 5.26Q7.52 5.84 6.52 6.82Q6.42 6.91 6.29 6.96Q6.16 7.01 6.02 7.01Q5.7 7.01 5.48 6.8Q5.27 6.59 5.27 6.26Q5.27 6.12 5.32 5.98Q5.37 5.84 5.48 5.74Q6.7 4.55 8.32 3.87Q9.94 3.19 11.77 3.19Q13.64 3.19 15.28 3.89Q16.92 4.59 18.14 5.81L19.5 7.2V4.5Q19.5 4.2 19.72 3.97Q19.95 3.75 20.25 3.75Q20.55 3.75 20.78 3.97Q21 4.2 21 4.5ZM17.48 17.18Q16.45 18.16 15.11 18.74Q13.76 19.31 12.23 19.31Q10.69 19.31 9.32 18.73Q7.95 18.14 6.94 17.13L5.55 15.75H8.25Q8.55 15.75 8.78 15.53Q9 15.3 9 15Q9 14.7 8.78 14.47Q8.55 14.25 8.25 14.25H3.75Q3.45 14.25 3.22 14.47Q3 14.7 3 15V19.5Q3 19.8 3.22 20.03Q3.45 20.25 3.75 20.25Q4.05 20.25 4.28 20.03Q4.5 19.8 4.5 19.5V16.8L5.88 18.19Q7.08 19.41 8.71 20.11Q10.34 20.81 12.19 20.81H12.23Q12.23 20.81 12.25 20.81Q12.26 20.81 12.26 20.81Q14.09 20.81 15.7 20.13Q17.32 19.45 18.52 18.26Q18.63 18.16 18.69 18.02Q18.75 17.88 18.75 17.74Q18.75 17.41 18.53 17.2Q18.3 16.99 18 16.99Q17.84 16.99 17.71 17.04Q17.58 17.09 17.48 17.18Z",
                label = androidx.compose.ui.res.stringResource(R.string.action_refresh),
                onClick = { model.sync() },
                enabled = !model.syncing,
            )
        }
        // Sync problems surface as secondary text, not overlays.
        when {
            // Only an explicit false shows the offline banner; null shows nothing. Offline also
            // outranks any stored sync error.
            model.online == false -> {
                Box(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(palette.accentSurface)
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                ) {
                    Text(
                        androidx.compose.ui.res.stringResource(R.string.status_no_internet),
                        style = Type.small, color = palette.onAccentSurface,
                    )
                }
            }
            // A stored error stays hidden while a sync runs. The branch condition has already
            // checked it for null.
            !model.syncing && model.prefs.lastSyncError != null -> {
                Box(
                    Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(14.dp))
                        .background(palette.accentSurface)
                        .padding(horizontal = 20.dp, vertical = 10.dp),
                ) {
                    Text(
                        syncErrorText(model.prefs.lastSyncError!!),
                        style = Type.small, color = palette.onAccentSurface,
                    )
                }
            }
        }
    }
}

@Composable
private fun BottomNav(model: AppViewModel) {
    val palette = LocalPalette.current
    val onNavigate: (Waypoint) -> Unit = { model.navigateTo(it) }
    Row(
        Modifier.fillMaxWidth()
            .background(palette.card)
            .border(androidx.compose.foundation.BorderStroke(1.dp, palette.hair))
            .padding(horizontal = 8.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A tab is selected by equality with the current waypoint. Any other waypoint leaves all
        // three tabs unselected.
        NavTab(Glyph.DASH, androidx.compose.ui.res.stringResource(R.string.tab_dashboard), model.waypoint == DASH) { onNavigate(DASH) }
        NavTab(Glyph.HISTORY, androidx.compose.ui.res.stringResource(R.string.tab_history), model.waypoint == HISTORY) { onNavigate(HISTORY) }
        NavTab(Glyph.SETTINGS, androidx.compose.ui.res.stringResource(R.string.tab_settings), model.waypoint == SETTINGS_ROOT) { onNavigate(SETTINGS_ROOT) }
    }
}

@Composable
private fun androidx.compose.foundation.layout.RowScope.NavTab(
    kind: Glyph, label: String, selected: Boolean, onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    val color = if (selected) palette.accent else palette.ink
    // A selected tab is not clickable, so tapping it does not navigate again. The selected
    // semantics let accessibility services announce the active tab.
    Column(
        Modifier.weight(1f).padding(vertical = 16.dp)
            .clickable(role = Role.Tab, enabled = !selected, onClick = onClick)
            .semantics { this.selected = selected },
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(kind, label, color = color)
        Text(label, style = Type.caption, color = color, maxLines = 1, softWrap = false)
    }
}
