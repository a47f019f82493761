/*
 * Builds the app's root Compose UI and the shared pieces its screens reuse. RootScreen draws the
 * theme background, then picks one full-screen state from the view model: the update screen while
 * mustUpdateTo is set, the first-run setup flow until prefs.setupDone, and otherwise the shell.
 * MessageBar is drawn last, above that state. The shell pairs a tab rail with a crossfading
 * content area keyed on the view model's overlay and tab: a non-null overlay replaces the tab's
 * screen, and setting overlay back to null returns to it. Rail taps, back handlers and the top-bar
 * pill all drive navigation by writing those two fields.
 */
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.draw.clip
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import android.app.Activity
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.window.Dialog
import androidx.core.view.WindowCompat
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.text.style.TextAlign
import app.veltanor.car.core.Bidi
import app.veltanor.car.core.Vehicle
import androidx.compose.ui.res.pluralStringResource
import app.veltanor.car.core.HomeLogic
import app.veltanor.car.core.ScreenTool

/**
 * Each pair is a language code and its label. The code is passed to onLanguageChange and compared
 * with the view model's language to mark a chip as selected. The label is shown as written rather
 * than read from string resources, so it stays the same whatever locale is active.
 */
private val OWN_LANGUAGE_NAMES =
    listOf("ar" to "العربية", "ckb" to "کوردی", "en" to "English", "fr" to "Français", "es" to "Español")

/** The VeltaNor mark (the theme's light/dark variant — never RTL-mirrored). */
@Composable
fun Logo(modifier: Modifier = Modifier, size: androidx.compose.ui.unit.Dp = 44.dp) {
    // The palette's background luminance picks the variant: below 0.5 counts as dark. A background
    // of luminance 0.2 gets logo_for_dark, and one of 0.9 gets logo_for_light.
    val p = LocalPalette.current
    val dark = p.background.luminance() < 0.5f
    val cd = stringResource(R.string.cd_logo)
    // Providing left-to-right here keeps the mark from being mirrored when the surrounding layout
    // is right-to-left.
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
    // The decoded bitmap is remembered under the file's path, so recomposition does not decode
    // again. A different path, or a switch between a null and a non-null file, runs a fresh
    // decode.
    val bitmap = remember(file?.path) {
        // Both failure routes end in null: runCatching turns a decoding exception into null, and a
        // null from decodeFile passes straight through. The check below then draws nothing.
        file?.let { runCatching { BitmapFactory.decodeFile(it.path)?.asImageBitmap() }.getOrNull() }
    }
    if (bitmap != null) Image(bitmap, contentDescription, modifier, contentScale = scale)
}

// ----- Root --------------------------------------------------------------------------------

@Composable
fun RootScreen(vm: AppViewModel, onLanguageChange: (String) -> Unit) {
    val p = LocalPalette.current
    Box(
        Modifier.fillMaxSize().ground(p).pointerInput(Unit) {
            // The pointer-input block is keyed on Unit, so this gesture loop starts once and is
            // not restarted on recomposition. For every gesture, awaitTap is run with a
            // RootScreenTapSound built from vm as receiver.
            awaitEachGesture { with(RootScreenTapSound(vm)) { awaitTap() } }
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // Theme background image, dimmed over the ground for readability.
        (vm.assetFile(vm.activeTheme.backgroundAssetId))?.let { bg ->
            AssetImage(bg, null, Modifier.fillMaxSize(), ContentScale.Crop)
            // The scrim is the palette background at 0.86 alpha, so 14% of the image shows
            // through. Both layers appear only when assetFile returns a file for the theme's
            // background id.
            Box(Modifier.fillMaxSize().background(p.background.copy(alpha = 0.86f)))
        }
        when {
            // The order of branches sets precedence: a required update wins over setup, and setup
            // wins over the shell. A user who has not finished setup therefore still sees the
            // update screen first.
            vm.mustUpdateTo != null -> UpdateScreen(vm, vm.mustUpdateTo!!)
            !vm.prefs.setupDone -> SetupFlow(vm, onLanguageChange)
            else -> Shell(vm, onLanguageChange)
        }
        // MessageBar comes last in the Box, so it is drawn on top of whichever screen was chosen
        // above.
        MessageBar(vm)
    }
}

/**
 * Bottom-centred banner for the view model's current message. It clears itself after five seconds
 * or when tapped.
 */
@Composable
private fun MessageBar(model: AppViewModel) {
    // With no message this returns before the LaunchedEffect below. The effect then leaves
    // composition, which cancels any pending timer.
    val message = model.message ?: return
    val palette = LocalPalette.current
    // Auto-dismiss after five seconds, unless another message has replaced this one.
    LaunchedEffect(message) {
        delay(5000)
        // The effect is keyed on the message object, so a new message restarts the 5000 ms wait.
        // The identity check (===) clears only the very message that started this timer, not a
        // later one that replaced it.
        if (model.message === message) model.message = null
    }
    Box(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The banner is capped at 900dp wide. A tap anywhere on it sets the message to null at
        // once, without waiting for the timer.
        Box(
            modifier = Modifier
                .widthIn(max = 900.dp)
                .clip(boxShape(18.dp))
                .background(palette.loud)
                .clickable { model.message = null }
                .padding(horizontal = 28.dp, vertical = 18.dp),
        ) {
            // A message with an arg uses the formatted resource with that single argument;
            // otherwise the plain string is used.
            Text(
                if (message.arg != null) {
                    stringResource(message.resId, message.arg)
                } else {
                    stringResource(message.resId)
                },
                color = palette.onLoud,
                style = Type.body,
            )
        }
    }
}

// Language picker: the language chips laid out in two spaced rows inside a column.
@Composable
internal fun LanguageChoice(vm: AppViewModel, onLanguageChange: (String) -> Unit) {
    // Shows six chips, three per row: "system" plus five language codes. A chip is selected when
    // prefs.language equals its code. Every tap calls onLanguageChange with that code, including a
    // tap on the chip that is already selected.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        RowSpaced {
            Chip(stringResource(R.string.lang_system), vm.prefs.language == "system", { onLanguageChange("system") })
            Chip(stringResource(R.string.lang_ar), vm.prefs.language == "ar", { onLanguageChange("ar") })
            Chip(stringResource(R.string.lang_en), vm.prefs.language == "en", { onLanguageChange("en") })
        }
        RowSpaced {
            Chip(stringResource(R.string.lang_ckb), vm.prefs.language == "ckb", { onLanguageChange("ckb") })
            Chip(stringResource(R.string.lang_fr), vm.prefs.language == "fr", { onLanguageChange("fr") })
            Chip(stringResource(R.string.lang_es), vm.prefs.language == "es", { onLanguageChange("es") })
        }
    }
}

/** First run: the welcome page with the language picker, then the
 *  full-screen account step; joining or skipping there finishes setup. */
@Composable
private fun SetupFlow(model: AppViewModel, onLanguageChange: (String) -> Unit) {
    // Holds the setup step: 0 is the welcome page, and any other value is the account step.
    // rememberSaveable keeps the step through configuration changes and activity recreation.
    var step by rememberSaveable { mutableIntStateOf(0) }

    // On the welcome step, the text column and the language column each have weight 1f, so they
    // split the row's width evenly.
    if (step == 0) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 48.dp, vertical = 32.dp),
            horizontalArrangement = Arrangement.spacedBy(48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                Logo(size = 64.dp)
                Text(stringResource(R.string.lang_title), style = Type.display)
                Text(stringResource(R.string.setup_welcome_body), color = LocalPalette.current.muted, style = Type.body)
                // Continue only moves to step 1. Setup is not finished until the account step
                // calls finishSetup.
                OdoButton(
                    text = stringResource(R.string.action_continue),
                    onClick = { step = 1 },
                    modifier = Modifier.widthIn(min = 280.dp),
                )
            }
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each language chip fills the column's width. It is marked selected when
                // model.language equals its code.
                OWN_LANGUAGE_NAMES.forEach { (code, label) ->
                    val selected = model.language == code
                    // Guarded so re-tapping the already-active language does nothing.
                    Chip(
                        text = label,
                        selected = selected,
                        onClick = { if (model.prefs.language != code) onLanguageChange(code) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    } else {
        // System back returns to the welcome page.
        BackHandler { step = 0 }
        // Account step: a header row, then the join content filling the rest of the height.
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The back arrow's path is picked by layout direction.
            val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
            // Header: back action and logo.
            RowSpaced {
                // The icon path is chosen by layout direction. Both this action and the system
                // back above return to step 0.
                IconAction(
                    icon = if (rtl) "M17.04 12.54 9.54 20.04Q9.42 20.13 9.29 20.19Q9.16 20.25 9 20.25Q8.7 20.25 8.47 20.03Q8.25 19.8 8.25 19.5Q8.25 19.34 8.31 19.21Q8.37 19.08 8.46 18.96L15.45 12L8.46 5.04Q8.37 4.92 8.31 4.79Q8.25 4.66 8.25 4.5Q8.25 4.2 8.47 3.97Q8.7 3.75 9 3.75Q9.16 3.75 9.29 3.81Q9.42 3.87 9.54 3.96L17.04 11.46Q17.13 11.58 17.19 11.71Q17.25 11.84 17.25 12Q17.25 12.16 17.19 12.29Q17.13 12.42 17.04 12.54Z" else "M15.54 18.96Q15.63 19.08 15.69 19.21Q15.75 19.34 15.75 19.5Q15.75 19.8 15.53 20.03Q15.3 20.25 15 20.25Q14.84 20.25 14.71 20.19Q14.58 20.13 14.46 20.04L6.96 12.54Q6.87 12.42 6.81 12.29Q6.75 12.16 6.75 12Q6.75 11.84 6.81 11.71Q6.87 11.58 6.96 11.46L14.46 3.96Q14.58 3.87 14.71 3.81Q14.84 3.75 15 3.75Q15.3 3.75 15.53 3.97Q15.75 4.2 15.75 4.5Q15.75 4.66 15.69 4.79Q15.63 4.92 15.54 5.04L8.55 12Z",
                    label = stringResource(R.string.action_back),
                    onClick = { step = 0 },
                )
                Logo(size = 40.dp)
            }
            // weight(1f) gives the account content all the height left below the header.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Both callbacks make the same finishSetup call, so browsing as a guest and
                // completing the join end setup in the same way here.
                JoinAccount(model, onGuestBrowse = { model.finishSetup() }, onDone = { model.finishSetup() })
            }
        }
    }
}

// The shell: navigation rail, optional top bar and the screen area, which
// switches between screens by overlay and tab.
@Composable
private fun Shell(model: AppViewModel, onLanguageChange: (String) -> Unit) {
    // While an overlay page is open, the system back gesture/button closes the
    // overlay instead of leaving the activity.
    BackHandler(model.overlay != null) { model.overlay = null }
    // BoxWithConstraints supplies maxHeight for the compact check below.
    BoxWithConstraints(Modifier.fillMaxSize()) {
    // Short windows (below 420dp high): shrink vertical padding and spacing
    // so the content gets more vertical space.
    val compact = maxHeight < 420.dp
    // The rail sits on the start side, and the content column takes the remaining width.
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        NavRail(model)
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
            // Example: a window 400dp high is compact, so no top bar is drawn on any tab. A 600dp
            // window on Home with an active vehicle and no overlay also hides it.
            if (!compact && !homeWithVehicle) TopBar(model)
            // The crossfade target is the pair (overlay, tab), so a change in either one fades
            // over 220 ms. The lambda destructures the pair it is drawing, which during a fade can
            // be the outgoing pair rather than the model's current values.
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
                    // Settings is the only tab screen that is given onLanguageChange.
                    Tab.SETTINGS -> SettingsScreen(model, onLanguageChange)
                } else if (!model.shows(ScreenTools.of(overlay))) {
                    // The overlay's tool is not shown: react once per overlay
                    // instead of drawing its page.
                    LaunchedEffect(overlay) { RootShellOverlayClear(model, overlay)() }
                } else {
                    // The overlay page is reached only when model.shows confirms the tool that
                    // ScreenTools.of maps this overlay to.
                    OverlayPage(model, overlay)
                }
            }
        }
    }
    }
}

// The overlay page shows the screen for the current overlay.
////////////////////////////////
// Overlay pages
////////////////////////////////
@Composable
private fun OverlayPage(model: AppViewModel, overlay: Overlay) = when (overlay) {
    is Overlay.EventDetail -> EventDetailScreen(model, overlay.eventId)
    is Overlay.LogDetail -> LogDetailScreen(model, overlay.entryId)
    is Overlay.AddLog -> AddLogScreen(model, overlay.type)
    is Overlay.RecordDetail -> RecordDetailScreen(model, overlay.recordId)
    // Overlays matched with "is" carry an id, type or category and pass it to their screen. Bare
    // names are single objects matched by equality and get only the model.
    Overlay.AddRecord -> AddRecordScreen(model)
    Overlay.Reminders -> RemindersScreen(model)
    Overlay.Battery -> BatteryScreen(model)
    Overlay.Handoff -> HandoffScreen(model)
    Overlay.Pairing -> PairingScreen(model)
    Overlay.Inbox -> InboxScreen(model)
    Overlay.VehicleLink -> VehicleLinkScreen(model)
    Overlay.Finance -> FinanceScreen(model)
    Overlay.Documents -> DocumentsScreen(model)
    is Overlay.EditDocument -> EditDocumentScreen(model, overlay.id)
    is Overlay.AddExpense -> AddExpenseScreen(model, overlay.category)
    Overlay.Scan -> ScanScreen(model)
    Overlay.Walkie -> WalkieScreen(model)
    Overlay.ReadingDetail -> ReadingDetailScreen(model)
    Overlay.AddVehicle -> AddVehicleScreen(model)
    Overlay.Garage -> GarageScreen(model)
    Overlay.SimChooser -> SimChooserScreen(model)
    Overlay.Licenses -> LicensesScreen(model)
}

/** The tab rail: the logo, then each tab the control document leaves on, in its order. */
@Composable
private fun NavRail(model: AppViewModel) {
    // The rail is 112dp wide and scrolls vertically, so tabs below the window's bottom edge stay
    // reachable.
    Column(
        Modifier.width(112.dp).fillMaxHeight().verticalScroll(rememberScrollState()).padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Logo(size = 40.dp)
        // Tabs come from ScreenTools.rail for model.control, in that order. getValue throws for a
        // tab with no entry in NAV_ITEMS, so every tab that rail can return needs an entry there.
        ScreenTools.rail(model.control).forEach { tab ->
            val (label, icon) = NAV_ITEMS.getValue(tab)
            // The same path is passed as both the idle and the selected icon, so only colours tell
            // the active tab apart.
            NavItem(model, tab, label, icon, icon)
        }
    }
}

/** Each tab's label and its plain placeholder icon, one solid shape per tab. */
private val NAV_ITEMS = mapOf(
    Tab.HOME to (R.string.nav_home to "M12 3L21 11V21H3V11Z"),
    Tab.MAINTENANCE to (R.string.nav_maintenance to "M9 2H15V9H22V15H15V22H9V15H2V9H9Z"),
    Tab.LOG to (R.string.nav_log to "M4 4H20V8H4ZM4 10H20V14H4ZM4 16H20V20H4Z"),
    Tab.CENTERS to (R.string.nav_centers to "M12 2C8 2 5 5 5 9C5 14 12 22 12 22C12 22 19 14 19 9C19 5 16 2 12 2Z"),
    Tab.CODE to (R.string.nav_code to "M12 2L22 12L12 22L2 12Z"),
    Tab.ASSISTANT to (R.string.nav_assistant to "M3 4H21V16H9L4 21V16H3Z"),
    Tab.CAPABILITIES to (R.string.nav_capabilities to "M12 3L22 21H2Z"),
    Tab.THEMES to (R.string.nav_themes to "M2 12A10 10 0 1 0 22 12A10 10 0 1 0 2 12Z"),
    Tab.SETTINGS to (R.string.nav_settings to "M7 3H17L22 12L17 21H7L2 12Z"),
)

// Draws one navigation tab: a rounded, clickable column holding an icon in a
// coloured box and a label, styled by whether the tab is the one currently
// selected.
@Composable
private fun NavItem(
    model: AppViewModel,
    tab: Tab,
    labelRes: Int,
    idleIcon: String,
    selectedIcon: String,
) {
    // NavItem's active state decides every colour below: the icon box fill, the icon tint and the
    // label colour.
    val p = LocalPalette.current
    // A tab counts as active only while no overlay covers it.
    val active = model.tab == tab && model.overlay == null
    // A minimum height of 64dp and 24dp rounded clipping give each tab a uniform tap target. The
    // ripple from clickable stays inside the rounded shape.
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = 64.dp)
                .clip(RoundedCornerShape(24.dp))
                // Selecting a tab also dismisses any open overlay.
                .clickable(role = Role.Tab) { model.overlay = null; model.tab = tab }
                .padding(horizontal = 4.dp, vertical = 3.dp),
        verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The active icon sits in a 62x34dp rounded box filled with the vivid
        // accent; inactive icons get a transparent box.
        Box(
            modifier =
                Modifier
                    .width(62.dp).height(34.dp)
                    .clip(RoundedCornerShape(17.dp))
                    .background(if (active) p.vivid else Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            // When active, the icon is drawn in onVivid over the vivid box; when idle, it is muted
            // over a transparent box.
            OdoIcon(
                if (active) selectedIcon else idleIcon,
                color = if (active) p.onVivid else p.muted,
                iconSize = 26.dp,
            )
        }
        // An active label uses the title colour, and an idle one the muted colour.
        Text(
            stringResource(labelRes),
            color = if (active) p.title else p.muted,
            style = Type.nav,
            // Force all nav labels onto a single line, ellipsizing long
            // translations instead of line-wrapping.
            maxLines = 1,
            overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
            textAlign = androidx.compose.ui.text.style.TextAlign.Center,
        )
    }
}

/**
 * Top bar: a row holding the vehicle pill, the sync status and a refresh action. Below the row, at
 * most one status banner appears.
 */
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
            // With no vehicle the pill shows the add label, and a tap opens the add-vehicle overlay.
            val title = if (vehicle != null) vehicleTitle(model, vehicle)
                else androidx.compose.ui.res.stringResource(R.string.garage_add)
            // With a vehicle, cd_current_car is formatted with the shown title. Without one, the
            // description is the add label itself, so screen readers hear the same text that is
            // displayed.
            val description = if (vehicle != null)
                androidx.compose.ui.res.stringResource(R.string.cd_current_car, title) else title
            // weight(1f, fill = false) lets the pill take up to the free width but no more than
            // its content needs. A tap passes the vehicle read in this composition to
            // topBarOverlay.
            Row(
                Modifier
                    .weight(1f, fill = false)
                    .defaultMinSize(minHeight = 64.dp)
                    .clip(pillShape(64.dp))
                    .background(palette.card)
                    .border(androidx.compose.foundation.BorderStroke(1.dp, palette.hair), pillShape(64.dp))
                    .clickable(role = Role.Button) { topBarOverlay(model, vehicle) }
                    .semantics {
                        contentDescription = description
                    }
                    .padding(horizontal = 24.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title is weighted without fill, so a long title is ellipsized on one line
                // while the ▾ glyph after it stays visible.
                Text(title, style = Type.section, maxLines = 1, softWrap = false,
                    overflow = TextOverflow.Ellipsis, color = palette.onAccentSurface,
                    modifier = Modifier.weight(1f, fill = false))
                Text("▾", style = Type.section, color = palette.onAccentSurface.copy(alpha = 0.7f))
            }
            // This weighted spacer pushes the sync text and the refresh action to the end edge.
            Spacer(Modifier.weight(1f))
            // Branch order: an ongoing sync wins, then the last sync time, then "never". If
            // relTime returns null, the last-sync string gets an empty argument.
            val syncText = when {
                model.syncing -> androidx.compose.ui.res.stringResource(R.string.sync_in_progress)
                model.prefs.lastSyncAt != null ->
                    androidx.compose.ui.res.stringResource(R.string.sync_last, relTime(model.prefs.lastSyncAt) ?: "")
                else -> androidx.compose.ui.res.stringResource(R.string.sync_never)
            }
            // The sync status is limited to one line and 320dp wide, so long translations cannot
            // crowd the pill.
            Muted(syncText, modifier = Modifier.widthIn(max = 320.dp), maxLines = 1)
            // Refresh is disabled while a sync runs, so this button cannot start a second one.
            IconAction(
                "M21 4.5V9Q21 9.3 20.78 9.53Q20.55 9.75 20.25 9.75H15.75Q15.45 9.75 15.22 9.53Q15 9.3 15 9Q15 8.7 15.22 8.47Q15.45 8.25 15.75 8.25H18.45L17.06 6.87Q16.05 5.86 14.71 5.27Q13.36 4.69 11.81 4.69H11.77Q11.77 4.69 11.75 4.69Q11.74 4.69 11.74 4.69Q10.22 4.69 8.87 5.26Q7.52 5.84 6.52 6.82Q6.42 6.91 6.29 6.96Q6.16 7.01 6.02 7.01Q5.7 7.01 5.48 6.8Q5.27 6.59 5.27 6.26Q5.27 6.12 5.32 5.98Q5.37 5.84 5.48 5.74Q6.7 4.55 8.32 3.87Q9.94 3.19 11.77 3.19Q13.64 3.19 15.28 3.89Q16.92 4.59 18.14 5.81L19.5 7.2V4.5Q19.5 4.2 19.72 3.97Q19.95 3.75 20.25 3.75Q20.55 3.75 20.78 3.97Q21 4.2 21 4.5ZM17.48 17.18Q16.45 18.16 15.11 18.74Q13.76 19.31 12.23 19.31Q10.69 19.31 9.32 18.73Q7.95 18.14 6.94 17.13L5.55 15.75H8.25Q8.55 15.75 8.78 15.53Q9 15.3 9 15Q9 14.7 8.78 14.47Q8.55 14.25 8.25 14.25H3.75Q3.45 14.25 3.22 14.47Q3 14.7 3 15V19.5Q3 19.8 3.22 20.03Q3.45 20.25 3.75 20.25Q4.05 20.25 4.28 20.03Q4.5 19.8 4.5 19.5V16.8L5.88 18.19Q7.08 19.41 8.71 20.11Q10.34 20.81 12.19 20.81H12.23Q12.23 20.81 12.25 20.81Q12.26 20.81 12.26 20.81Q14.09 20.81 15.7 20.13Q17.32 19.45 18.52 18.26Q18.63 18.16 18.69 18.02Q18.75 17.88 18.75 17.74Q18.75 17.41 18.53 17.2Q18.3 16.99 18 16.99Q17.84 16.99 17.71 17.04Q17.58 17.09 17.48 17.18Z",
                label = androidx.compose.ui.res.stringResource(R.string.action_refresh),
                onClick = { model.sync() },
                enabled = !model.syncing,
            )
        }
        // Sync problems surface as secondary text, not overlays.
        when {
            // Only an explicit false shows the offline banner. This check comes first, so it hides
            // any stored sync error.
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
            // A stored error is hidden while syncing, so an old error does not show during a new
            // attempt. The !! relies on the null check in the same condition.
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

/** Top-bar vehicle chip: no vehicle → add-vehicle overlay; otherwise the garage overlay. */
private fun topBarOverlay(model: AppViewModel, vehicle: Vehicle?) {
    model.setOverlay(if (vehicle == null) Overlay.AddVehicle else Overlay.Garage)
}

/**
 * Maps a stored sync error code to display text.
 */
@Composable
fun syncErrorText(s: String?): String = when {
    // A null code yields an empty string, so callers can pass a nullable error directly.
    s == null -> ""
    s == "network" -> stringResource(R.string.sync_error_network)
    s == "client_too_old" -> stringResource(R.string.sync_error_client_too_old)
    // Example: "network" gets its own message, and "catalog_missing" matches the prefix branch.
    // Any other code, such as "timeout", falls to the generic message, which receives the raw code
    // after Bidi.ltr.
    s.startsWith("catalog_") -> stringResource(R.string.sync_error_catalog)
    else -> stringResource(R.string.sync_error_generic, Bidi.ltr(s))
}

/**
 * Overlay page frame: a header row with back, title and optional actions, then the caller's
 * content spaced 14dp below it.
 */
@Composable
fun OverlayScaffold(
    title: String,
    onBack: () -> Unit,
    actions: @Composable () -> Unit = {},
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Back arrow path, mirrored for right-to-left layouts
            IconAction(
                if (LocalLayoutDirection.current == LayoutDirection.Rtl)
                    "M17.04 12.54 9.54 20.04Q9.42 20.13 9.29 20.19Q9.16 20.25 9 20.25Q8.7 20.25 8.47 20.03Q8.25 19.8 8.25 19.5Q8.25 19.34 8.31 19.21Q8.37 19.08 8.46 18.96L15.45 12L8.46 5.04Q8.37 4.92 8.31 4.79Q8.25 4.66 8.25 4.5Q8.25 4.2 8.47 3.97Q8.7 3.75 9 3.75Q9.16 3.75 9.29 3.81Q9.42 3.87 9.54 3.96L17.04 11.46Q17.13 11.58 17.19 11.71Q17.25 11.84 17.25 12Q17.25 12.16 17.19 12.29Q17.13 12.42 17.04 12.54Z"
                else
                    "M15.54 18.96Q15.63 19.08 15.69 19.21Q15.75 19.34 15.75 19.5Q15.75 19.8 15.53 20.03Q15.3 20.25 15 20.25Q14.84 20.25 14.71 20.19Q14.58 20.13 14.46 20.04L6.96 12.54Q6.87 12.42 6.81 12.29Q6.75 12.16 6.75 12Q6.75 11.84 6.81 11.71Q6.87 11.58 6.96 11.46L14.46 3.96Q14.58 3.87 14.71 3.81Q14.84 3.75 15 3.75Q15.3 3.75 15.53 3.97Q15.75 4.2 15.75 4.5Q15.75 4.66 15.69 4.79Q15.63 4.92 15.54 5.04L8.55 12Z",
                stringResource(R.string.action_back),
                onBack,
            )
            // The title has weight 1f, is centred, and is cut to one ellipsized line, so the
            // actions keep their space.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                style = Type.title,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
            actions()
            // A fixed 48dp spacer always follows the actions, even when actions draws nothing.
            Spacer(Modifier.width(48.dp))
        }
        // content runs in this Column's scope, so callers can use ColumnScope modifiers such as
        // weight.
        content()
    }
}

/** Screen shown while driving: live values, pending update note, active alerts and the walkie button. */
@Composable
fun RestrictedScreen(vm: AppViewModel) {
    // RestrictedScreen reads the palette into c. Alerts are recomputed from vm.events on every
    // composition.
    val c = LocalPalette.current
    val alerts = HomeLogic.activeAlerts(vm.events)
    Column(
        Modifier.fillMaxSize().ground(c).padding(48.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Logo(size = 64.dp)
        Text(stringResource(R.string.restricted_title), style = Type.display, textAlign = TextAlign.Center)
        val live = vm.live
        // An update is waiting; it can only be applied once the car is parked.
        val updatePending = vm.mustUpdateTo != null
        // Live values take priority. The restricted body text appears only when there are no live
        // values and no pending update. Example: live is null and an update is pending, so only
        // the parked note below is shown.
        if (live != null) {
            LiveGlance(live)
        } else if (!updatePending) {
            Text(
                stringResource(R.string.restricted_body), color = c.muted, style = Type.title,
                textAlign = TextAlign.Center,
            )
        }
        // The parked note appears whenever an update is pending, whether or not live values are
        // shown.
        if (updatePending) {
            Text(
                stringResource(R.string.upd_when_parked), color = c.muted, style = Type.section,
                textAlign = TextAlign.Center,
            )
        }
        // With no alerts, the screen shows plain text. Otherwise a badge is coloured by
        // severityColors from the highest urgency and c.night. Example: three alerts select the
        // plural form for 3 and format it with 3.
        if (alerts.isEmpty()) {
            Text(stringResource(R.string.restricted_no_alerts), color = c.muted, style = Type.section)
        } else {
            val (bg, fg) = severityColors(HomeLogic.highestUrgency(alerts), c.night)
            Box(
                Modifier.clip(RoundedCornerShape(20.dp)).background(bg)
                    .padding(horizontal = 32.dp, vertical = 16.dp)
            ) {
                Text(
                    pluralStringResource(R.plurals.alerts_active_count, alerts.size, alerts.size),
                    color = fg, style = Type.title,
                )
            }
        }
        // The talk button appears only when the walkie's "on" flag is true and
        // model.shows(ScreenTool.WALKIE) is true. It is sized at 60% of the width and 200dp high.
        val walkie = rememberWalkie()
        if (walkie.optBoolean("on") && vm.shows(ScreenTool.WALKIE)) {
            TalkButton(walkie, Modifier.fillMaxWidth(0.6f).height(200.dp))
        }
    }
}
