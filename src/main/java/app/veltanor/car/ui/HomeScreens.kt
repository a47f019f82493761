/*
 * Draws the Home tab and the overlays it leads to: the dashboard, an event's explanation, the
 * latest reading, the simulator's scenarios and the garage. Each screen reads from AppViewModel
 * and navigates by assigning model.overlay or model.tab, or closes through setOverlay(null). On
 * the dashboard, HomeLogic derives the active alerts and the latest reading from model.events
 * once, and the header, odometer, reading and alerts cards share those two values. Tool tiles and
 * tool-bound cards appear only where model.shows or the control document allow; local state is
 * limited to remembered flags such as an open dialog, an expanded list or a pending deletion.
 */
package app.veltanor.car.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import app.veltanor.car.core.Bidi
import app.veltanor.car.core.CarEvent
import app.veltanor.car.core.Explanation
import app.veltanor.car.core.HomeLogic
import app.veltanor.car.core.HomeStatus
import app.veltanor.car.core.OdoUnits
import app.veltanor.car.core.ReminderLogic
import app.veltanor.car.core.ScreenTool
import app.veltanor.car.core.SpendGrouping
import app.veltanor.car.core.SpendReports
import app.veltanor.car.core.Stats
import app.veltanor.car.core.Vehicle
import app.veltanor.car.core.pick
import java.time.LocalDate
import kotlin.math.roundToLong

// Plain placeholder icons: one solid shape each (24x24 viewport).
private const val ICON_CIRCLE = "M12 3A9 9 0 1 0 12 21A9 9 0 1 0 12 3Z"
private const val ICON_SQUARE = "M4 4H20V20H4Z"
private const val ICON_TRIANGLE = "M12 3L22 21H2Z"
private const val ICON_DIAMOND = "M12 2L22 12L12 22L2 12Z"
private const val ICON_HEXAGON = "M7 3H17L22 12L17 21H7L2 12Z"
private const val ICON_PENTAGON = "M12 2L22 9.5L18 21H6L2 9.5Z"
private const val ICON_BAR = "M3 8H21V16H3Z"
private const val ICON_TALL = "M8 3H16V21H8Z"
private const val ICON_RING = "M12 2A10 10 0 1 0 12 22A10 10 0 1 0 12 2ZM12 7A5 5 0 1 1 12 17A5 5 0 1 1 12 7Z"
private const val ICON_PLUS = "M9 2H15V9H22V15H15V22H9V15H2V9H9Z"
private const val ICON_DOWN = "M2 6H22L12 20Z"

/** The "simulated" mark on data the simulator made up. */
@Composable
fun SimBadge() {
    // The badge takes the pair that severityColors gives for the "info" level in the current day
    // or night palette, split into background and text colour.
    val (bg, fg) = severityColors("info", LocalPalette.current.night)
    Badge(stringResource(R.string.sim_badge), bg, fg)
}

// ----- Home ---------------------------------------------------------------------------------

/**
 * The Home tab: the active vehicle's dashboard; the guest home with its sample car for a guest
 * without a vehicle; otherwise the call to add a first car.
 */
@Composable
fun HomeScreen(model: AppViewModel) {
    val vehicle = model.activeVehicle
    // A present vehicle is checked first, so a guest who has added a car gets the real dashboard
    // rather than the sample one.
    when {
        vehicle != null -> Dashboard(model, vehicle)
        model.guest -> GuestHome(model)
        else -> EmptyState(ICON_PLUS, stringResource(R.string.home_no_vehicle), Modifier.fillMaxSize()) {
            OdoButton(stringResource(R.string.garage_add), { model.overlay = Overlay.AddVehicle })
        }
    }
}

/**
 * Two columns: the left one fits the screen height with the car taking the leftover space, the
 * right one scrolls. The alerts and the reading are derived here once and handed down, so the
 * header's count, the odometer and the cards never disagree within one frame.
 */
@Composable
private fun Dashboard(model: AppViewModel, vehicle: Vehicle) {
    val alerts = HomeLogic.activeAlerts(model.events)
    val reading = HomeLogic.lastReading(model.events)
    // rememberSaveable keeps the dialog open across configuration changes; the dialog itself is
    // composed after the Row, at the end of this function.
    var editOdometer by rememberSaveable { mutableStateOf(false) }
    // Weights 1.15 against 1.1 give the car side about 51% of the width left after the 24dp gap.
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
        // Left: the car, its status and its numbers.
        Column(Modifier.weight(1.15f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            DashboardHeader(model, vehicle, alerts)
            // Weight 1f makes the car fill whatever height the header, the two blocks and the
            // optional strip leave.
            Hero(model, vehicle, Modifier.weight(1f).fillMaxWidth())
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Tapping the odometer only raises the flag; the dialog below does the editing.
                OdometerBlock(model, vehicle, reading, Modifier.weight(1f)) { editOdometer = true }
                EnergyBlock(model, vehicle, Modifier.weight(1f))
            }
            // The strip draws nothing while no shift is running.
            if (model.shows(ScreenTool.SHIFT)) ShiftStrip(model, Modifier.fillMaxWidth())
        }
        // Right: live data, the theme's cards, spending and the tool tiles.
        Column(
            Modifier.weight(1.1f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The live card appears only while model.live holds a reading.
            model.live?.let { LiveCard(it) }
            // The theme decides the order of the home cards; unknown names are skipped.
            model.activeTheme.cardOrder.ifEmpty { BuiltInSignet.cardOrder }.forEach { card ->
                when (card) {
                    "reading" -> ReadingCard(model, reading)
                    "alerts" -> AlertsCard(model, alerts)
                    "maintenance" -> MaintenanceCard(model)
                    "reminder" -> ReminderCard(model)
                }
            }
            // Spending is outside the theme's order and always drawn; only its click depends on
            // the finance tool.
            SpendCard(model)
            // The vehicle-link card needs both a car-reading setup and the tool switched on.
            if (model.readsCar && model.shows(ScreenTool.VEHICLE_LINK)) {
                OdoCard(Modifier.fillMaxWidth(), onClick = { model.overlay = Overlay.VehicleLink }) {
                    Text(stringResource(R.string.vl_title), style = Type.section)
                    Muted(stringResource(R.string.vl_card_body))
                }
            }
            Tiles(model, vehicle)
            OdoButton(stringResource(R.string.home_generate_test), { model.overlay = Overlay.SimChooser },
                Modifier.fillMaxWidth(), primary = false)
        }
    }
    // The dialog lives outside the layout; its onDone clears the flag, which closes it.
    if (editOdometer) OdometerDialog(model, vehicle) { editOdometer = false }
}

/** The vehicle pill (opens the garage) and the status line. */
@Composable
private fun DashboardHeader(model: AppViewModel, vehicle: Vehicle, alerts: List<CarEvent>) {
    val p = LocalPalette.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        val title = vehicleTitle(model, vehicle)
        // weight(1f, fill = false) lets the pill shrink to its title yet never push the status
        // badge off the row; a long title ellipsizes inside it.
        Row(
            Modifier.weight(1f, fill = false).defaultMinSize(minHeight = 64.dp).clip(pillShape(64.dp))
                .background(p.card).clickable(role = Role.Button) { model.overlay = Overlay.Garage }
                .padding(horizontal = 24.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, style = Type.section, maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f, fill = false))
            Text("▾", style = Type.section, color = p.muted)
        }
        // The status comes from the provider's state and the number of active alerts, not from
        // their urgency.
        val status = HomeLogic.status(model.provider, alerts.size)
        // Without internet the provider's state is not news, so that is said first.
        val text = stringResource(if (model.online == false) R.string.status_no_internet else statusText(status))
        // Only a healthy link with alerts takes the colour of the highest urgency; every other
        // state uses the neutral tone badge.
        if (status == HomeStatus.OK_WITH_ALERTS) {
            val (bg, fg) = severityColors(HomeLogic.highestUrgency(alerts), p.night)
            Badge(text, bg, fg)
        } else ToneBadge(text)
    }
}

/**
 * With no else branch, the when must cover each HomeStatus, so a new status will not compile until
 * it gets a string here.
 */
private fun statusText(s: HomeStatus): Int = when (s) {
    HomeStatus.NO_PROVIDER -> R.string.status_no_provider
    HomeStatus.AUTH_EXPIRED -> R.string.status_auth_expired
    HomeStatus.DEVICE_OFFLINE -> R.string.status_device_offline
    HomeStatus.STALE -> R.string.status_stale
    HomeStatus.OK_NO_ALERTS -> R.string.status_ok_no_alerts
    HomeStatus.OK_WITH_ALERTS -> R.string.status_ok_alerts
}

/**
 * The car: the owner's photo when there is one, else the drawing of its body style, over the
 * theme's pattern. The pattern draws itself in once per app run (not at all when calm) and
 * drifts when the theme is lively.
 */
@Composable
private fun Hero(model: AppViewModel, vehicle: Vehicle, modifier: Modifier) {
    val p = LocalPalette.current
    val style = p.style
    // Starts full when the model says the dashboard was already entered, so coming back skips the
    // draw-in; remember alone would reset on each return.
    val intro = remember { Animatable(if (model.dashboardEntered) 1f else 0f) }
    LaunchedEffect(Unit) {
        // The flag is set only after the animation ends; leaving mid-animation cancels the effect
        // before that line, so the draw-in plays again next time.
        if (intro.value < 1f) intro.animateTo(1f, tween(style.millis(1400)))
        model.dashboardEntered = true
    }
    // The drifting phase runs 0 to 1 linearly over 24 seconds and restarts; no infinite transition
    // is created when the style is not ambient.
    val phase = if (style.ambient) {
        rememberInfiniteTransition(label = "drift")
            .animateFloat(0f, 1f, infiniteRepeatable(tween(24_000, easing = LinearEasing)), label = "phase").value
    } else 0f
    Box(modifier, contentAlignment = Alignment.BottomCenter) {
        // The pattern gets the draw-in progress and the drift phase each frame, at 35% of the
        // vivid colour's opacity.
        if (style.drawsOn) {
            Canvas(Modifier.fillMaxSize()) { themePattern(style.pattern, p.vivid.copy(alpha = 0.35f), intro.value, phase) }
        }
        GlowDisc(Modifier.fillMaxHeight().aspectRatio(1f))
        // A null file means no stored photo for that hash, which falls through to the drawing.
        val photo = model.vehiclePhotoFile(vehicle.photoSha)
        if (photo != null) {
            AssetImage(photo, stringResource(R.string.dash_own_photo), Modifier.fillMaxWidth(0.9f).fillMaxHeight(0.8f).clip(boxShape(26.dp)),
                ContentScale.Crop)
        } else {
            // Any missing link (no catalog, no variant, no model) leaves the body style null for
            // CarArt to handle.
            val body = model.catalog?.model(model.activeVariant?.modelId)?.bodyStyle
            CarArt(body, p.car, p.background, stringResource(R.string.dash_car_drawing), Modifier.fillMaxWidth(0.9f).fillMaxHeight(0.7f))
        }
    }
}

/** Kilometres as the vehicle shows them: in miles when its unit is miles. */
@Composable
private fun distanceText(model: AppViewModel, vehicleId: String, km: Double): String =
    if (model.odoMiles(vehicleId)) Bidi.ltr("${Fmt.number(OdoUnits.kmToMiles(km).toDouble())} ${stringResource(R.string.odo_unit_mi)}")
    else Bidi.ltr("${Fmt.number(km)} ${stringResource(R.string.dash_km)}")

@Composable
private fun OdometerBlock(model: AppViewModel, vehicle: Vehicle, reading: CarEvent?, modifier: Modifier, onEdit: () -> Unit) {
    val p = LocalPalette.current
    // The shown value is chosen from the stored odometer and the last reading's, and carries
    // whether it came from a simulated reading; a null result is drawn as unknown.
    val shown = Stats.shownOdometer(vehicle.odometerKm, reading?.readings?.odometerKm, reading?.simulated ?: false)
    // The whole card is the edit button; the last line only labels the action.
    OdoCard(modifier, onClick = onEdit, contentPadding = PaddingValues(18.dp)) {
        RowSpaced {
            Muted(stringResource(R.string.dash_odometer))
            if (shown?.simulated == true) SimBadge()
        }
        if (shown == null) Text(stringResource(R.string.dash_odometer_unknown), style = Type.section)
        else Text(distanceText(model, vehicle.id, shown.km), style = Type.title, maxLines = 1, softWrap = false)
        // The server says when the number is too old to plan service by.
        if (model.reminders?.needsOdometerUpdate == true || vehicle.odometerKm == null) {
            Text(stringResource(R.string.odometer_needs_update), style = Type.small, color = severityColors("check_soon", p.night).first)
        }
        Text(stringResource(R.string.odometer_update), style = Type.small, color = p.action, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The update dialog; the field takes the vehicle's own unit and can switch it. */
@Composable
private fun OdometerDialog(model: AppViewModel, vehicle: Vehicle, onDone: () -> Unit) {
    // The field starts with the stored km rounded to a whole number, e.g. 12345.6 becomes "12346",
    // or empty when none is stored.
    var km by rememberSaveable { mutableStateOf(vehicle.odometerKm?.roundToLong()?.toString() ?: "") }
    // Empty or non-numeric text gives null, which disables Save below.
    val value = km.toDoubleOrNull()
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(stringResource(R.string.odometer_update), style = Type.title) },
        text = { OdometerField(model, km, { km = it }, stringResource(R.string.odometer_current), vehicle.id) },
        confirmButton = {
            OdoButton(stringResource(R.string.action_save), { value?.let { model.updateOdometer(it) }; onDone() }, enabled = value != null)
        },
        dismissButton = { OdoButton(stringResource(R.string.action_cancel), onDone, primary = false) },
    )
}

/** Fuel or charge from the readings: the latest level and its trend. */
@Composable
private fun EnergyBlock(model: AppViewModel, vehicle: Vehicle, modifier: Modifier) {
    val p = LocalPalette.current
    // The active variant's powertrain wins over the vehicle's snapshot; anything other than "bev",
    // including unknown, counts as fuel.
    val electric = (model.activeVariant?.powertrain ?: vehicle.variantSnapshot?.powertrain) == "bev"
    val levels = Stats.levels(model.events, electric)
    OdoCard(modifier, contentPadding = PaddingValues(18.dp)) {
        Muted(stringResource(R.string.dash_energy))
        // The list's last level is the one shown as current.
        val last = levels.lastOrNull()
        if (last == null) {
            Text(stringResource(R.string.dash_energy_empty), style = Type.body)
        } else {
            Text(
                stringResource(if (electric) R.string.dash_charge else R.string.dash_fuel) + " " +
                    Bidi.ltr("${Fmt.number(last.percent)}%"),
                style = Type.title, maxLines = 1, softWrap = false,
            )
            // One sample is a level, not a trend.
            if (levels.size < 2) Muted(stringResource(R.string.dash_energy_partial))
            else Canvas(Modifier.fillMaxWidth().height(36.dp)) {
                val path = Path()
                levels.forEachIndexed { i, l ->
                    val x = size.width * i / (levels.size - 1)
                    // The y axis is inverted so full is at the top: 75% lands a quarter of the
                    // height down; values outside 0..100 are pinned to the edges.
                    val y = size.height * (1f - (l.percent / 100.0).toFloat().coerceIn(0f, 1f))
                    if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                }
                drawPath(path, p.action, style = Stroke(3.dp.toPx(), cap = StrokeCap.Round))
            }
        }
    }
}

/** The live glance from /live, and any further live warnings beyond its worst one. */
@Composable
private fun LiveCard(live: app.veltanor.car.core.LiveReading) {
    OdoCard(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.live_title), style = Type.section)
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { LiveGlance(live) }
        // Alerts are compared by identity, so only the very object shown in the glance is left
        // out.
        val worst = live.worst
        live.alerts.filter { it !== worst }.forEach { LiveWarning(it, Modifier.fillMaxWidth()) }
    }
}

@Composable
private fun ReadingCard(model: AppViewModel, reading: CarEvent?) {
    // The card opens the reading detail only when there is a reading.
    OdoCard(Modifier.fillMaxWidth(), onClick = if (reading != null) ({ model.overlay = Overlay.ReadingDetail }) else null) {
        RowSpaced {
            Text(stringResource(R.string.home_reading_title), style = Type.section)
            if (reading?.simulated == true) SimBadge()
        }
        if (reading == null) {
            Muted(stringResource(R.string.home_no_reading), style = Type.body)
            // Ends the card's content early; the lines below assume a reading.
            return@OdoCard
        }
        Text(readingLine(model, reading), style = Type.body)
        // The time is the measurement time, else the receipt time; the kept note joins it only for
        // a stale or offline provider, and listOfNotNull drops whichever part is missing.
        Muted(listOfNotNull(relTime(reading.measuredAt ?: reading.receivedAt), readingKept(model)).joinToString(" · "))
    }
}

/** "Last known reading" while the link is stale or the device is offline. */
@Composable
private fun readingKept(model: AppViewModel): String? =
    if (model.provider?.status in listOf("stale", "offline")) stringResource(R.string.home_reading_kept) else null

/** The reading's values, one after another. */
@Composable
private fun readingLine(model: AppViewModel, e: CarEvent): String {
    // An event without readings gives an empty line.
    val r = e.readings ?: return ""
    val vehicleId = model.activeVehicle?.id ?: ""
    // Only present values appear, in this fixed order; a reading with just odometer and fuel
    // yields two parts joined by " · ".
    return listOfNotNull(
        r.odometerKm?.let { distanceText(model, vehicleId, it) },
        r.fuelPercent?.let { stringResource(R.string.reading_fuel, Fmt.number(it)) },
        r.socPercent?.let { stringResource(R.string.reading_soc, Fmt.number(it)) },
        r.rangeKm?.let { stringResource(R.string.reading_range, Fmt.number(it)) },
        r.parked?.let { stringResource(if (it) R.string.reading_parked else R.string.reading_moving) },
    ).joinToString(" · ")
}

@Composable
private fun AlertsCard(model: AppViewModel, alerts: List<CarEvent>) {
    // Saved across configuration changes, so an expanded list stays expanded.
    var all by rememberSaveable { mutableStateOf(false) }
    OdoCard(Modifier.fillMaxWidth()) {
        RowSpaced {
            Text(stringResource(R.string.home_alerts_title), style = Type.section)
            if (alerts.isNotEmpty()) Muted(pluralStringResource(R.plurals.alerts_active_count, alerts.size, alerts.size))
        }
        if (alerts.isEmpty()) Muted(stringResource(R.string.dash_alerts_clear), style = Type.body)
        (if (all) alerts else alerts.take(3)).forEach { AlertRow(model, it) }
        if (!all && alerts.size > 3) OdoButton(stringResource(R.string.dash_alerts_more), { all = true }, primary = false)
    }
}

/** One active alert: its urgency colour, title and code; opens its detail. */
@Composable
private fun AlertRow(model: AppViewModel, e: CarEvent) {
    val p = LocalPalette.current
    // A missing explanation passes a null urgency to severityColors and leaves the title to the
    // event itself.
    val ex = model.explanationFor(e.explanation)
    val (bg, _) = severityColors(ex?.urgency, p.night)
    Row(
        Modifier.fillMaxWidth().clip(boxShape(18.dp)).background(p.raised)
            .clickable(role = Role.Button) { model.overlay = Overlay.EventDetail(e.id) }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(14.dp).clip(CircleShape).background(bg))
        Column(Modifier.weight(1f)) {
            // A blank title falls back to the no-code text rather than leaving an empty row.
            Text(eventTitle(e, ex?.title).ifBlank { stringResource(R.string.alert_no_code) }, style = Type.body,
                maxLines = 2, overflow = TextOverflow.Ellipsis)
            Muted(listOfNotNull(e.code?.let { Bidi.ltr(it) }, relTime(e.measuredAt ?: e.receivedAt)).joinToString(" · "), maxLines = 1)
        }
        if (e.simulated) SimBadge()
    }
}

@Composable
private fun MaintenanceCard(model: AppViewModel) {
    // The newest undeleted, dated record by the first ten characters of performedOn compared as
    // text; records on the same day tie and the first in the list wins.
    val last = model.records.filter { it.deletedAt == null && it.performedOn != null }.maxByOrNull { it.performedOn!!.take(10) }
    // The overlay is cleared first so the Maintenance tab is not hidden under it.
    val openTab = { model.overlay = null; model.tab = Tab.MAINTENANCE }
    OdoCard(Modifier.fillMaxWidth(), onClick = if (model.shows(ScreenTool.RECORDS)) openTab else null) {
        Text(stringResource(R.string.home_maintenance_title), style = Type.section)
        if (last == null) {
            Muted(stringResource(R.string.home_maintenance_empty), style = Type.body)
        } else {
            Muted(stringResource(R.string.dash_last_service))
            // The record's own title unless blank, else its category's label, followed by its
            // date.
            Text(listOfNotNull(last.title?.takeIf { it.isNotBlank() } ?: categoryLabel(last.category), Fmt.date(last.performedOn))
                .joinToString(" · "), style = Type.body)
            // Deleted records are excluded before counting; the Long day count is narrowed to Int
            // for the plural lookup.
            Stats.daysSinceLastService(model.records.filter { it.deletedAt == null }, LocalDate.now())?.let { days ->
                Muted(stringResource(R.string.dash_since_last) + ": " + pluralStringResource(R.plurals.dash_days_since, days.toInt(), days.toInt()))
            }
        }
        if (model.shows(ScreenTool.RECORDS)) {
            OdoButton(stringResource(R.string.home_add_maintenance), { model.overlay = Overlay.AddRecord }, primary = false)
        }
    }
}

/** The most urgent reminder: what, its state, and how far or how long until it is due. */
@Composable
private fun ReminderCard(model: AppViewModel) {
    // With no reminder to show, the card is not drawn at all.
    val next = ReminderLogic.next(model.reminders?.items.orEmpty()) ?: return
    val p = LocalPalette.current
    OdoCard(Modifier.fillMaxWidth(), onClick = if (model.shows(ScreenTool.REMINDERS)) ({ model.overlay = Overlay.Reminders }) else null) {
        Text(stringResource(R.string.home_reminder_title), style = Type.section)
        RowSpaced {
            Text(next.title ?: categoryLabel(next.key), style = Type.body)
            // An overdue reminder whose basis is the owner's reads as expired; other overdue ones
            // use the plain overdue text.
            val overdue = next.state == "overdue"
            val stateText = when {
                // A document the owner keeps runs out rather than falls due.
                overdue && next.basis?.type == "owner" -> stringResource(R.string.dash_expired)
                else -> stringResource(when (next.state) {
                    "overdue" -> R.string.reminder_state_overdue
                    "due_soon" -> R.string.reminder_state_due_soon
                    "no_baseline" -> R.string.reminder_state_no_baseline
                    else -> R.string.reminder_state_upcoming
                })
            }
            // Only overdue ("urgent") and due soon ("check_soon") get coloured badges; upcoming
            // and no-baseline ones use the neutral badge.
            if (overdue || next.state == "due_soon") {
                val (bg, fg) = severityColors(if (overdue) "urgent" else "check_soon", p.night)
                Badge(stateText, bg, fg)
            } else ToneBadge(stateText)
        }
        val parts = listOfNotNull(
            // The reminder strings count in km.
            next.remainingKm?.let {
                // A negative remainder reads as overdue by its absolute value: -1200 shows 1200 km
                // over.
                stringResource(if (it < 0) R.string.dash_km_over else R.string.dash_km_left, Bidi.ltr(Fmt.number(kotlin.math.abs(it))))
            },
            next.remainingDays?.let {
                // Days work the same way: -3 picks the "over" plural with 3.
                if (it < 0) pluralStringResource(R.plurals.dash_days_over, -it, -it)
                else pluralStringResource(R.plurals.dash_days_left, it, it)
            },
        )
        if (parts.isNotEmpty()) Muted(parts.joinToString(" · "), style = Type.body)
        // A null share draws no bar; otherwise the inner bar's width is that fraction of the
        // track.
        ReminderLogic.left(next, LocalDate.now())?.let { left ->
            Box(Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)).background(p.raised)) {
                Box(Modifier.fillMaxWidth(left).fillMaxHeight().background(p.action))
            }
        }
    }
}

/** The last 30 days' spending in the currency used most; other currencies are only named. */
@Composable
private fun SpendCard(model: AppViewModel) {
    val p = LocalPalette.current
    val today = LocalDate.now()
    // Today minus 29 through today is 30 days inclusive, grouped by day, from both records and
    // expenses.
    val report = SpendReports.build(model.records, today.minusDays(29), today, SpendGrouping.DAY, model.expenses)
    // The main currency is the one with the most entries, not the largest total.
    val main = report.currencies.maxByOrNull { it.count }
    OdoCard(Modifier.fillMaxWidth(), onClick = if (model.shows(ScreenTool.FINANCE)) ({ model.overlay = Overlay.Finance }) else null) {
        RowSpaced {
            Text(stringResource(R.string.dash_spend), style = Type.section)
            Muted(stringResource(R.string.dash_spend_caption))
        }
        if (main == null) {
            Muted(stringResource(R.string.dash_spend_empty), style = Type.body)
            return@OdoCard
        }
        // A total the formatter cannot render shows as empty text.
        Text(Fmt.money(main.total, main.currency) ?: "", style = Type.title)
        val peak = main.peak
        // The peak guard avoids dividing by zero; each day's bar is its share of the peak, at
        // least 4% high, coloured only for days with entries.
        if (peak > 0) Row(Modifier.fillMaxWidth().height(40.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
            main.buckets.forEach { b ->
                Box(Modifier.weight(1f).fillMaxHeight((b.amount / peak).toFloat().coerceIn(0.04f, 1f))
                    .clip(RoundedCornerShape(2.dp)).background(if (b.count > 0) p.action else p.raised))
            }
        }
        // Identity comparison leaves exactly the main currency out of the others line.
        val others = report.currencies.filter { it !== main }
        if (others.isNotEmpty()) {
            Muted(stringResource(R.string.dash_spend_other) + ": " + others.joinToString(", ") { Fmt.money(it.total, it.currency) ?: "" })
        }
    }
}

// ----- Tiles --------------------------------------------------------------------------------

/** A tile's face: a round icon and a label. */
private fun tileFace(icon: String, label: Int): @Composable RowScope.() -> Unit = {
    LeadingIcon(icon)
    Text(stringResource(label), style = Type.small.copy(fontWeight = FontWeight.SemiBold), maxLines = 2,
        overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
}

/**
 * The tool tiles in the control document's order, without those it switches off. Fuel needs a
 * tank, so an electric car has no fuel tile. The shift tool has no page: it shows the shift strip.
 */
internal fun homeTiles(control: app.veltanor.car.core.AppControl, hasTank: Boolean): List<HomeTile> {
    // This list's order is the default the control document rearranges; the filter drops only the
    // fuel tile, and only when there is no tank.
    val all = listOf(
        HomeTile(ScreenTool.RECORDS, tileFace(ICON_SQUARE, R.string.records_title)),
        HomeTile(ScreenTool.REMINDERS, tileFace(ICON_CIRCLE, R.string.reminders_title)),
        HomeTile(ScreenTool.BATTERY, tileFace(ICON_BAR, R.string.battery_title)),
        HomeTile(ScreenTool.ASSISTANT, tileFace(ICON_HEXAGON, R.string.nav_assistant)),
        HomeTile(ScreenTool.DOCUMENTS, tileFace(ICON_TALL, R.string.doc_title)),
        HomeTile(ScreenTool.FINANCE, tileFace(ICON_PENTAGON, R.string.fin_title)),
        HomeTile(ScreenTool.EXPENSES, tileFace(ICON_PLUS, R.string.exp_add)),
        HomeTile(ScreenTool.FUEL, tileFace(ICON_DOWN, R.string.exp_add_fuel)),
        HomeTile(ScreenTool.SCAN, tileFace(ICON_DIAMOND, R.string.scan_action)),
        HomeTile(ScreenTool.WALKIE, tileFace(ICON_RING, R.string.wk_title)),
        HomeTile(ScreenTool.INBOX, tileFace(ICON_TRIANGLE, R.string.inbox_title)),
    ).filter { hasTank || it.tool != ScreenTool.FUEL }
    // control.arrange is given each tile's tool key to order and drop tiles by.
    return control.arrange(all) { it.tool.key }
}

/** Where a tile leads. */
private fun openTool(model: AppViewModel, tool: ScreenTool) {
    // Records and assistant close any overlay and switch tab; expenses and fuel share one form
    // with a different kind; tools without a page, such as the shift tool, do nothing.
    when (tool) {
        ScreenTool.RECORDS -> { model.overlay = null; model.tab = Tab.MAINTENANCE }
        ScreenTool.ASSISTANT -> { model.overlay = null; model.tab = Tab.ASSISTANT }
        ScreenTool.REMINDERS -> model.overlay = Overlay.Reminders
        ScreenTool.BATTERY -> model.overlay = Overlay.Battery
        ScreenTool.DOCUMENTS -> model.overlay = Overlay.Documents
        ScreenTool.FINANCE -> model.overlay = Overlay.Finance
        ScreenTool.EXPENSES -> model.overlay = Overlay.AddExpense("other")
        ScreenTool.FUEL -> model.overlay = Overlay.AddExpense("fuel")
        ScreenTool.SCAN -> model.overlay = Overlay.Scan
        ScreenTool.WALKIE -> model.overlay = Overlay.Walkie
        ScreenTool.INBOX -> model.overlay = Overlay.Inbox
        else -> Unit
    }
}

@Composable
private fun Tiles(model: AppViewModel, vehicle: Vehicle) {
    val p = LocalPalette.current
    // Anything but "bev", including an unknown powertrain, keeps the fuel tile, matching the
    // energy block's fuel wording.
    val hasTank = (model.activeVariant?.powertrain ?: vehicle.variantSnapshot?.powertrain) != "bev"
    // Tiles go two to a row: seven tiles give three full rows and one half row.
    homeTiles(model.control, hasTank).chunked(2).forEach { row ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            row.forEach { tile ->
                val shape = boxShape(22.dp)
                Row(
                    Modifier.weight(1f).defaultMinSize(minHeight = 84.dp).tinted(p, shape)
                        .clickable(role = Role.Button) { openTool(model, tile.tool) }
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    content = tile.draw,
                )
            }
            // The spacer keeps a lone last tile at half width instead of stretching across the
            // row.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
}

// ----- Event detail -------------------------------------------------------------------------

/**
 * An alert or fault code explained: urgency, meaning, causes and steps, the saved answer, a save
 * to the log (once), and the centres that handle it.
 */
@Composable
fun EventDetailScreen(model: AppViewModel, eventId: String) {
    // The event is looked up by id on each composition, so a refetch that drops it lands in the
    // empty branch.
    val e = model.events.firstOrNull { it.id == eventId }
    if (e == null) {
        // The event left with a vehicle switch or a refetch.
        OverlayScaffold(stringResource(R.string.home_alerts_title), { model.setOverlay(null) }) {
            EmptyState(ICON_TRIANGLE, stringResource(R.string.dash_alerts_clear))
        }
        return
    }
    val ex = model.explanationFor(e.explanation)
    OverlayScaffold(
        eventTitle(e, ex?.title).ifBlank { eventTypeLabel(e.type) },
        { model.setOverlay(null) },
        if (e.simulated) ComposableSingletonsHomeScreensKt.simBadgeLambda else ({}),
    ) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            Column(
                Modifier.weight(1.3f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Offline, a note precedes the facts.
                if (model.online == false) Muted(stringResource(R.string.exp_offline_note))
                OdoCard(Modifier.fillMaxWidth()) { EventFacts(model, e, ex) }
                // With an explanation the card shows its body; without one, noExplanationText says
                // why.
                if (ex != null) OdoCard(Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.home_why_title), style = Type.section)
                    ExplanationBody(model, ex)
                }
                else OdoCard(Modifier.fillMaxWidth()) { Text(noExplanationText(model, e), style = Type.body) }
                // A saved answer is looked up by the event's code and shown only when one exists.
                model.savedAnswer(e.code)?.let { a ->
                    OdoCard(Modifier.fillMaxWidth()) {
                        RowSpaced {
                            Text(stringResource(R.string.saved_answer_title), style = Type.section)
                            if (a.approved) ToneBadge(stringResource(R.string.saved_answer_approved))
                        }
                        Text(a.text, style = Type.body)
                        Muted(stringResource(R.string.saved_answer_note))
                    }
                }
                Muted(stringResource(R.string.exp_disclaimer))
            }
            Column(
                Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Once saved, the button shows the saved label and is disabled, so one event
                // yields one log save.
                val saved = model.isEventSaved(e.id)
                if (model.shows(ScreenTool.LOG)) {
                    OdoButton(stringResource(if (saved) R.string.exp_saved else R.string.exp_save), { model.saveEventToLog(e) },
                        Modifier.fillMaxWidth(), enabled = !saved)
                }
                // The centres card needs its tool switched on.
                if (model.shows(ScreenTool.CENTERS)) NearestCenters(model, e, ex)
            }
        }
    }
}

/** Code, module, kind, status, time and source of the event. */
@Composable
private fun ColumnScope.EventFacts(model: AppViewModel, e: CarEvent, ex: Explanation?) {
    // The urgency badge falls back to severityColors and urgencyLabel of null when there is no
    // explanation.
    val p = LocalPalette.current
    RowSpaced {
        val (bg, fg) = severityColors(ex?.urgency, p.night)
        Badge(urgencyLabel(ex?.urgency), bg, fg)
        Muted(eventTypeLabel(e.type))
        e.codeStatus?.let { Muted(codeStatusLabel(it)) }
    }
    if (e.code != null) {
        Muted(stringResource(R.string.exp_code_label))
        CodeText(e.code, style = Type.title)
    } else Text(stringResource(R.string.alert_no_code), style = Type.body)
    e.suffix?.let { LabeledSection(stringResource(R.string.exp_suffix), Bidi.ltr(it)) }
    e.ecu?.let { LabeledSection(stringResource(R.string.exp_ecu), Bidi.ltr(it)) }
    (ex?.kind ?: e.codeKind)?.let { LabeledSection(stringResource(R.string.code_kind_label), kindLabel(it)) }
    e.rawText?.takeIf { it.isNotBlank() }?.let { Muted(Bidi.ltr(it)) }
    // The time line prefers measuredAt over receivedAt and always names the origin.
    Muted(listOfNotNull(Fmt.dateTime(e.measuredAt ?: e.receivedAt), stringResource(R.string.origin_label) + ": " + originLabel(e.origin))
        .joinToString(" · "))
}

/** Why there is no explanation, from the lookup's result. */
@Composable
private fun noExplanationText(model: AppViewModel, e: CarEvent): String = when {
    // Checks run in order: no code at all, then the server's lookup result, then a missing vehicle
    // variant, and only then a plain lack of reference.
    e.code == null -> stringResource(R.string.alert_no_code)
    e.explainResult == "not_applicable" -> stringResource(R.string.exp_not_applicable)
    e.explainResult == "ambiguous" -> stringResource(R.string.exp_ambiguous_kind)
    // Without the exact version, a maker's own code can't be matched.
    model.activeVehicle?.variantId == null -> stringResource(R.string.exp_needs_variant)
    else -> stringResource(R.string.exp_no_reference)
}

/**
 * The nearest centres for the event's services (the definition's own, else fault routing), a
 * way to all of them, and towing when the car must stop.
 */
@Composable
private fun NearestCenters(model: AppViewModel, e: CarEvent, ex: Explanation?) {
    val dir = model.directory
    // Services come from the code and the matched definition's own service list, empty when there
    // is no definition.
    val services = dir.servicesForCode(e.code, model.catalog?.definition(ex?.definitionId)?.services.orEmpty())
    val origin = model.origin
    val lang = model.language
    OdoCard(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.nearest_title), style = Type.section)
        Muted(services.map { serviceLabel(it) }.joinToString(" · "))
        // Without an origin there is nothing to rank from, so the card offers the centres screen
        // for the first service instead.
        if (origin == null) {
            OdoButton(stringResource(R.string.nearest_pick_city), { model.openCenters(services.firstOrNull()) }, Modifier.fillMaxWidth(), primary = false)
        } else {
            // Ranking uses the origin, the services and the active make; only the first three are
            // shown.
            val ranked = dir.rank(origin, services, model.activeMakeId).take(3)
            if (ranked.isEmpty()) Muted(stringResource(R.string.nearest_none), style = Type.body)
            ranked.forEach { rc ->
                Column(
                    Modifier.fillMaxWidth().clip(boxShape(18.dp)).background(LocalPalette.current.raised)
                        .clickable(role = Role.Button) { model.focusCenterId = rc.center.id; model.openCenters(services.firstOrNull()) }
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                ) {
                    Text(rc.center.names.pick(lang)?.text ?: "", style = Type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Muted(listOfNotNull(
                        rc.km?.let { stringResource(if (rc.approximate) R.string.center_about_km else R.string.center_km, Fmt.number(it, 1)) },
                        if (rc.fit == 2) stringResource(R.string.nearest_diagnostics_only) else null,
                    ).joinToString(" · "))
                }
            }
        }
        // The full centres list is offered whether or not any were ranked.
        OdoButton(stringResource(R.string.due_find_center), { model.openCenters(services.firstOrNull()) }, Modifier.fillMaxWidth())
        // Towing is offered only when the explanation's urgency is stop_safely.
        if (ex?.urgency == "stop_safely") {
            OdoButton(stringResource(R.string.nearest_towing), { model.openCenters("towing") }, Modifier.fillMaxWidth(), primary = false)
        }
    }
}

/**
 * Unknown statuses are shown as they come, forced left-to-right.
 */
@Composable
private fun codeStatusLabel(s: String): String = when (s) {
    "active" -> stringResource(R.string.code_status_active)
    "pending" -> stringResource(R.string.code_status_pending)
    "stored" -> stringResource(R.string.code_status_stored)
    "history" -> stringResource(R.string.code_status_history)
    else -> Bidi.ltr(s)
}

// ----- Reading detail -----------------------------------------------------------------------

/** The latest reading: its values, when and where it came from. */
@Composable
fun ReadingDetailScreen(model: AppViewModel) {
    // The same latest reading the dashboard's reading card uses.
    val e = HomeLogic.lastReading(model.events)
    OverlayScaffold(
        stringResource(R.string.home_reading_title),
        { model.setOverlay(null) },
        if (e?.simulated == true) ComposableSingletonsHomeScreensKt.simBadgeLambda else ({}),
    ) {
        if (e == null) {
            EmptyState(ICON_CIRCLE, stringResource(R.string.home_no_reading))
            return@OverlayScaffold
        }
        val r = e.readings
        // An empty id is passed when no vehicle is active.
        val vehicleId = model.activeVehicle?.id ?: ""
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
            OdoCard(Modifier.weight(1f)) {
                readingKept(model)?.let { ToneBadge(it) }
                r?.odometerKm?.let { Text(distanceText(model, vehicleId, it), style = Type.display) }
                r?.fuelPercent?.let { Text(stringResource(R.string.reading_fuel, Fmt.number(it)), style = Type.title) }
                r?.socPercent?.let { Text(stringResource(R.string.reading_soc, Fmt.number(it)), style = Type.title) }
                r?.rangeKm?.let { Text(stringResource(R.string.reading_range, Fmt.number(it)), style = Type.body) }
                r?.parked?.let { Text(stringResource(if (it) R.string.reading_parked else R.string.reading_moving), style = Type.body) }
            }
            OdoCard(Modifier.weight(1f)) {
                LabeledSection(stringResource(R.string.home_reading_time),
                    listOfNotNull(Fmt.dateTime(e.measuredAt ?: e.receivedAt), relTime(e.measuredAt ?: e.receivedAt)).joinToString(" · "))
                LabeledSection(stringResource(R.string.home_reading_source),
                    listOf(originLabel(e.origin), providerLabel(model.provider?.key)).distinct().joinToString(" · "))
            }
        }
    }
}

// ----- Simulator ----------------------------------------------------------------------------

/** The simulator's scenarios; each makes the server emit that scenario's events. */
private val SCENARIOS = listOf(
    "known_code" to R.string.scenario_known_code,
    "reading" to R.string.scenario_reading,
    "stale_reading" to R.string.scenario_stale_reading,
    "unknown_code" to R.string.scenario_unknown_code,
    "alert_no_dtc" to R.string.scenario_alert_no_dtc,
    "clear_last" to R.string.scenario_clear_last,
    "device_offline" to R.string.scenario_device_offline,
    "auth_expired" to R.string.scenario_auth_expired,
    "link_restore" to R.string.scenario_link_restore,
)

@Composable
fun SimChooserScreen(model: AppViewModel) {
    OverlayScaffold(stringResource(R.string.sim_dialog_title), { model.setOverlay(null) }) {
        Muted(stringResource(R.string.sim_dialog_note), style = Type.body)
        // The server says at each sync whether its simulator runs.
        if (!model.prefs.simEnabled) {
            EmptyState(ICON_TRIANGLE, stringResource(R.string.error_sim_disabled))
            return@OverlayScaffold
        }
        // The grid lambdas take items as Any? and cast each back to a Pair.
        val list: List<Any?> = SCENARIOS
        LazyVerticalGrid(
            GridCells.Fixed(3), Modifier.weight(1f).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Lazy grid keys must be unique, so each scenario name may appear only once.
            items(
                list.size,
                key = SimChooserKeyAt({ (it as Pair<*, *>).first!! }, list),
                // The loud one takes a row of its own.
                span = SimChooserSpanAt({ scope, item ->
                    GridItemSpan(if ((item as Pair<*, *>).first == "known_code") scope.maxLineSpan else 1)
                }, list),
                contentType = SimChooserContentTypeAt(SimChooserNoKey, list),
            ) { i -> SimChooserItemContent(list, model).invoke(this, i) }
        }
    }
}

// ----- Garage -------------------------------------------------------------------------------

/** The owner's cars: switch the active one, delete one after confirming, add another. */
@Composable
fun GarageScreen(model: AppViewModel) {
    // An empty id means no deletion is pending; saved so the confirmation survives configuration
    // changes.
    val deleteId = rememberSaveable { mutableStateOf("") }
    val list = model.vehicles
    OverlayScaffold(
        stringResource(R.string.garage_title),
        { model.setOverlay(null) },
        { OdoButton(stringResource(R.string.garage_add), { model.overlay = Overlay.AddVehicle }) },
    ) {
        if (list.isEmpty()) {
            EmptyState(ICON_PLUS, stringResource(R.string.home_no_vehicle))
            return@OverlayScaffold
        }
        // Rows are keyed by vehicle id, so a deletion removes the right row without redrawing the
        // rest.
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            items(
                list.size,
                key = GarageScreenKeyLambda({ (it as Vehicle).id }, list),
                contentType = GarageScreenContentTypeLambda(GarageScreenNullLambda, list),
            ) { i -> GarageScreenVehicleItem(list, model, deleteId)(this, i) }
        }
    }
    val id = deleteId.value
    // The dialog shows while an id is pending; confirming clears the id before deleting, and
    // dismissing or cancelling only clears it.
    if (id.isNotEmpty()) {
        AlertDialog(
            onDismissRequest = { deleteId.value = "" },
            text = { Text(stringResource(R.string.garage_delete_confirm), style = Type.body) },
            confirmButton = { OdoButton(stringResource(R.string.action_delete), { deleteId.value = ""; model.deleteVehicle(id) }) },
            dismissButton = { OdoButton(stringResource(R.string.action_cancel), { deleteId.value = "" }, primary = false) },
        )
    }
}
