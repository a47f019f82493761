/*
 * Builds the walkie-talkie overlay. rememberWalkie mirrors Walkie.state() into Compose state
 * through a listener that posts to the main looper, and WalkieScreen shows Setup or Live depending
 * on the state's "on" flag. Setup collects a name, an open or room mode and a room code, then
 * requests permissions before calling model.startWalkie. Live polls model.lookNear and arranges
 * the radar, status card and talk button by aspect ratio. NearMap, RadarView and drawRadar turn
 * model.walkieNear spots into a canvas with the Radar helpers, statusContent lists links and
 * peers, and TalkButton drives Walkie.press and Walkie.release from raw pointer events.
 */
package app.veltanor.car.ui

import android.os.Handler
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.veltanor.car.R
import app.veltanor.walkie.Walkie
import org.json.JSONArray
import org.json.JSONObject
import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import app.veltanor.walkie.Room
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import app.veltanor.walkie.Near
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.AlertDialog
import androidx.compose.foundation.layout.padding
import app.veltanor.car.core.Radar
import app.veltanor.car.core.RadarNote
import app.veltanor.walkie.Spot
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import kotlin.math.roundToInt
import androidx.annotation.StringRes
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import kotlin.math.cos
import kotlin.math.sin
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.layout.ColumnScope
import app.veltanor.car.core.Bidi

/**
 * Returns the walkie state as a JSONObject that recomposes callers whenever a Walkie notification
 * carries a new state value.
 */
@Composable fun rememberWalkie(): JSONObject {
    // Seeded synchronously, so the first frame already shows the current state before any
    // notification arrives.
    val s = remember { mutableStateOf(Walkie.state()) }
    // Remembered, so every notification posts through the same Handler bound to the context's main
    // looper.
    val ctx = LocalContext.current; val mh = remember { Handler(ctx.mainLooper) }
    DisposableEffect(Unit) {
        // Walkie may notify from any thread; state is updated on the main looper.
        val l: () -> Unit = { mh.post { s.value = Walkie.state() } }
        // l is held in a local so the same instance reaches both Walkie.listen and WalkieUnlisten.
        // Keyed on Unit, this registers once per entry into the composition.
        Walkie.listen(l); WalkieUnlisten(l)
    }
    // Keyed on the raw state, so a new JSONObject is built only when the state changes; the peers
    // map in Live is keyed on this object and recomputes at the same moments.
    return remember(s.value) { JSONObject(s.value) }
}
/**
 * The overlay's close action clears the overlay through vm.setOverlay(null).
 */
@Composable fun WalkieScreen(vm: AppViewModel) {
    val walkie = rememberWalkie()
    OverlayScaffold(stringResource(R.string.wk_title), { vm.setOverlay(null) }) {
        // optBoolean yields false when "on" is missing or not a boolean, so an empty state lands
        // on Setup.
        if (walkie.optBoolean("on")) Live(vm, walkie) else Setup(vm)
    }
}

/**
 * Milliseconds between lookNear calls in Live.
 */
private const val NEAR_EVERY_MS = 5000L

// Walkie setup: name field, open/room mode chips, room code entry and the start button.
// The start button requests the radio permissions first; the walkie starts from the result callback.
@Composable
private fun Setup(model: AppViewModel) {
    // Seeded once from model.walkieName. Edits stay local and reach the model only through
    // startWalkie, trimmed.
    var name by rememberSaveable { mutableStateOf(model.walkieName) }
    var useRoom by rememberSaveable { mutableStateOf(false) }
    var code by rememberSaveable { mutableStateOf("") }
    // The callback does not inspect the returned grant map, so startWalkie runs after any answer.
    // Open mode passes null as the room, and a room code goes through Room.clean once more.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        model.startWalkie(name.trim(), if (useRoom) Room.clean(code) else null)
    }

    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Capped as typed: pasting 25 characters keeps the first 20. Surrounding spaces are
            // only trimmed at start.
            OdoField(name, { name = it.take(20) }, stringResource(R.string.wk_name), Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Both chips read the one useRoom flag, so exactly one is selected.
                Chip(stringResource(R.string.wk_open), !useRoom, { useRoom = false }, Modifier.weight(1f))
                Chip(stringResource(R.string.wk_room), useRoom, { useRoom = true }, Modifier.weight(1f))
            }
            Muted(stringResource(if (useRoom) R.string.wk_room_body else R.string.wk_open_body), style = Type.body)
            // Switching back to open keeps the typed code in state, but it is not sent because the
            // room argument is null.
            if (useRoom) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Each edit is cleaned first and then cut to Room.CODE_LENGTH, so longer pasted
                // input is truncated rather than rejected.
                OdoField(code, { code = Room.clean(it).take(Room.CODE_LENGTH) }, stringResource(R.string.wk_code), Modifier.weight(1f), ltr = true, capitalizeAll = true)
                // Replaces whatever code was typed.
                OdoButton(stringResource(R.string.wk_new), { code = Room.newCode() }, primary = false)
            }
            // Enabled always in open mode. In room mode it is enabled only when the code has
            // exactly Room.CODE_LENGTH characters.
            OdoButton(stringResource(R.string.wk_start), {
                // The list is built at tap time by API level: RECORD_AUDIO and both location
                // permissions always, the three Bluetooth ones from API 31, and nearby Wi-Fi and
                // notifications from API 33.
                val perms = mutableListOf(Manifest.permission.RECORD_AUDIO)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    perms.add(Manifest.permission.BLUETOOTH_SCAN)
                    perms.add(Manifest.permission.BLUETOOTH_CONNECT)
                    perms.add(Manifest.permission.BLUETOOTH_ADVERTISE)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    perms.add(Manifest.permission.NEARBY_WIFI_DEVICES)
                    perms.add(Manifest.permission.POST_NOTIFICATIONS)
                }
                perms.add(Manifest.permission.ACCESS_FINE_LOCATION)
                perms.add(Manifest.permission.ACCESS_COARSE_LOCATION)
                launcher.launch(perms.toTypedArray())
            }, Modifier.fillMaxWidth(), enabled = !useRoom || code.length == Room.CODE_LENGTH)
        }
        // The second equal-weight column is a card the same height as the form.
        OdoCard(Modifier.weight(1f).fillMaxHeight(), content = ComposableSingletonsWalkieScreenKt.walkieLambda)
    }
}

@Composable
private fun Live(model: AppViewModel, walkie: JSONObject) {
    // Look for nearby peers every five seconds while the screen is shown.
    LaunchedEffect(Unit) {
        // The first lookNear runs at once. LaunchedEffect keyed on Unit keeps one loop for the
        // whole time Live is composed and cancels it when Live leaves the composition.
        while (true) { model.lookNear(); delay(NEAR_EVERY_MS) }
    }
    // Keyed on Unit, so LiveDisposable's cleanup runs only when Live leaves the composition, for
    // example when "on" turns false.
    DisposableEffect(Unit) { LiveDisposable(model) }

    // True only when a links object exists and holds an "internet" key, whatever its value. It
    // gates the ask dialog and is passed on as the map's visible flag and the status live flag.
    val analysed = walkie.optJSONObject("links")?.has("internet") == true

    // Shown while the choice is unset. Either answer sets walkieShow to true or false, and the
    // dialog is no longer composed.
    if (analysed && model.walkieShow == null) ShowAsk(model)

    // People nearby, keyed by their normalised id.
    val peers = remember(walkie) {
        // A missing array gives an empty map, and non-object entries drop out through
        // optJSONObject. Ids that normalise to the same key collapse, and the last entry wins.
        val arr = walkie.optJSONArray("peers")
        (0 until (arr?.length() ?: 0)).mapNotNull { arr!!.optJSONObject(it) }
            .associateBy { Near.key(it.optString("id")) }
    }

    // Saveable, so the chosen spot survives rotation and the switch between layouts.
    var selectedId by rememberSaveable { mutableStateOf<String?>(null) }

    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Portrait needs height above 1.05 times width. At 400 by 420 dp, 420 is not above 420, so
        // the landscape row is used.
        if (maxHeight > maxWidth * 1.05f) {
            // Portrait: everything reads top to bottom.
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The tapped spot id, or null when the selection is released, becomes the saved
                // selection.
                NearMap(model, analysed, peers, selectedId,
                    onPing = { selectedId = it },
                    modifier = Modifier.weight(1.1f).fillMaxWidth())
                Status(model, walkie, analysed, Modifier.weight(1f).fillMaxWidth())
                // A fixed 180 dp in portrait, while the map and status card share the remaining
                // height 1.1 to 1.
                TalkButton(walkie, Modifier.fillMaxWidth().height(180.dp))
            }
        } else {
            // Landscape: status, map and button side by side.
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                Status(model, walkie, analysed, Modifier.weight(1f).fillMaxHeight())
                NearMap(model, analysed, peers, selectedId,
                    onPing = { selectedId = it },
                    modifier = Modifier.weight(1.15f).fillMaxHeight())
                // Widths split 1 : 1.15 : 0.8 between status, map and button.
                TalkButton(walkie, Modifier.weight(0.8f).fillMaxHeight())
            }
        }
    }
}

@Composable
private fun ShowAsk(model: AppViewModel) {
    val p = LocalPalette.current
    // Read once per composition of the dialog, so the car line follows changes to walkieCar on
    // recomposition.
    val walkieCar = model.walkieCar
    // Dismissing from outside and the "no" button both record false. Only the confirm button
    // records true.
    AlertDialog(
        onDismissRequest = { model.setWalkieShow(false) },
        confirmButton = {
            OdoButton(stringResource(R.string.wk_show_yes), { model.setWalkieShow(true) })
        },
        dismissButton = {
            OdoButton(stringResource(R.string.wk_show_no), { model.setWalkieShow(false) }, primary = false)
        },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(stringResource(R.string.wk_show_ask), style = Type.body)
                // The car line is only shown once a car name is known
                if (walkieCar.isNotEmpty()) {
                    Muted(stringResource(R.string.wk_my_car, walkieCar), style = Type.body)
                }
            }
        },
        containerColor = p.card,
        textContentColor = p.text,
    )
}

@Composable
private fun Status(model: AppViewModel, st: JSONObject, live: Boolean, modifier: Modifier) {
    // st and live are handed to statusContent unchanged; this wrapper only adds the card and
    // its 18 dp padding.
    OdoCard(modifier = modifier, contentPadding = PaddingValues(18.dp)) {
        statusContent(model, st, live)
    }
}

/** Le radar, en un mot. */
@Composable
private fun RadarNote.radarNote(count: Int): String = when (this) {
    // The when has no else, so these six cases cover every RadarNote value. The count is used only
    // by the HIDDEN and OTHERS wording.
    RadarNote.NEEDS -> stringResource(R.string.wk_map_needs)
    RadarNote.WAIT -> stringResource(R.string.wk_map_wait)
    RadarNote.OFF -> stringResource(R.string.wk_map_off)
    RadarNote.HIDDEN -> stringResource(R.string.wk_map_hidden, count)
    RadarNote.OTHERS -> stringResource(R.string.wk_map_others, count)
    RadarNote.EMPTY -> stringResource(R.string.wk_map_empty)
}

@Composable
private fun Spot.spotName(peer: JSONObject?): String = when {
    // The car name wins. The peer's name is used only when the car name is empty, and a missing
    // key yields "", which falls through to the anonymous label.
    car.isNotEmpty() -> car
    (peer?.optString("name") ?: "").isNotEmpty() -> peer?.optString("name") ?: ""
    else -> stringResource(R.string.wk_anon)
}

/** Encart radar « qui est autour de toi ». */
@Composable
private fun NearMap(
    model: AppViewModel,
    visible: Boolean,
    peers: Map<String, JSONObject>,
    selectedId: String?,
    onPing: (String?) -> Unit,
    modifier: Modifier,
) {
    // A null result means no lookup has returned yet. It feeds both the spot list and the note
    // choice.
    val near = model.walkieNear
    val shown = model.walkieShow == true
    // Spots are listed only when showing is on and a result exists. Otherwise the list stays empty
    // even if near holds spots, which hides the sweep.
    val spots = if (shown && near != null) near.spots else emptyList()
    // With no result, 0 hidden spots are passed to both Radar.note and the HIDDEN or OTHERS
    // wording.
    val hidden = near?.hidden ?: 0
    // Sélection orchestrée par Radar.note; null when there are spots to show.
    val note = Radar.note(visible, near != null, shown, spots.size, hidden)
    OdoCard(
        modifier = modifier,
        contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
    ) {
        Text(stringResource(R.string.wk_map_title), style = Type.section)
        // The note sits between the title and the radar, and only when Radar.note returns one.
        note?.let { Muted(it.radarNote(hidden), modifier = Modifier.padding(top = 5.dp, bottom = 8.dp)) }
        // With no spots the card shows only its title and any note, and the canvas is not
        // composed.
        if (spots.isNotEmpty()) {
            RadarView(
                nodes = spots, selectedId = selectedId, stateMap = peers,
                caption = stringResource(R.string.wk_map_approx),
                radarDesc = stringResource(R.string.wk_map_title),
                ringLabels = Radar.RINGS.map { stringResource(R.string.wk_ring, it) },
                centreLabel = stringResource(R.string.wk_north),
                onTap = onPing, modifier = Modifier.fillMaxSize(),
            )
        }
    }
}

// The radar view: the canvas with its drawing, up to six spot labels placed
// around the centre, and an optional caption at the bottom. A tap selects a
// spot, or lets the selected one go (spotTapped).
@Composable private fun RadarView(
    nodes: List<Spot>, selectedId: String?, stateMap: Map<String, JSONObject>,
    caption: String?, radarDesc: String, ringLabels: List<String>, centreLabel: String,
    onTap: (String?) -> Unit, modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    val measurer = rememberTextMeasurer()
    val talkingColor = colorResource(R.color.blw_teal)
    val ringStyle = Type.small
    val centreStyle = Type.small.copy(fontWeight = FontWeight.Bold)
    // the caption keeps the surrounding layout direction while the radar itself is laid out left to right
    val direction = LocalLayoutDirection.current
    // Inside, everything is laid out left to right, so absoluteOffset x values and canvas x
    // coordinates point the same way under right-to-left locales.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
        BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
            // The radar is a square of the smaller side. For 300 by 400 dp, d is 300, half is 150
            // and the ring radius is 128 dp, leaving a 22 dp margin for the glow and labels.
            val d = minOf(maxWidth, maxHeight)
            val half = d / 2
            val ring = half - 22.dp
            // Converted once at the current density. edgePx and halfPx bound label x through
            // Radar.inside, and liftPx is the vertical shift of each label from its dot.
            val (ringPx, edgePx, halfPx, liftPx) = with(LocalDensity.current) {
                listOf(ring.toPx(), 66.dp.toPx(), half.toPx(), 30.dp.toPx())
            }
            Box(Modifier.size(d), contentAlignment = Alignment.Center) {
                Canvas(Modifier.fillMaxSize().semantics { contentDescription = radarDesc }) {
                    // The canvas fills the same square whose centre the labels are offset from, so
                    // canvas coordinates and label offsets share one origin.
                    drawRadar(ringPx, palette, measurer, centreLabel, centreStyle, nodes, selectedId, stateMap, talkingColor, ringLabels, ringStyle)
                }
                // Only the first Radar.NAMED spots get a label. Every spot still gets a dot in
                // drawRadar.
                for (n in nodes.take(Radar.NAMED)) {
                    val st = stateMap[n.id]
                    // The same Radar.place call and the same ringPx as drawRadar, so each label
                    // follows its dot.
                    val (nx, ny) = Radar.place(n.metres, n.bearing, ringPx)
                    // A spot without a peer entry counts as not talking and not muted, and its
                    // name comes from the car name or the anonymous label.
                    val talking = st?.optBoolean("talking") == true
                    val selected = n.id == selectedId
                    val name = n.spotName(st)
                    // The spoken description combines the name and the distance string. The
                    // semantics block also marks the selected label.
                    val desc = name + ", " + stringResource(R.string.wk_metres, n.metres)
                    val shape = pillShape(40.dp)
                    Box(
                        Modifier.absoluteOffset {
                            // The offset lambda runs at placement, so the pixel values are read
                            // without recomposing. The Box centres the label, so the offset moves
                            // its centre from the radar centre.
                            val sx = Radar.inside(nx, edgePx, halfPx).roundToInt()
                            // keep the bubble on the dot's side of the rim (lower dots: below it)
                            val sy = (ny + if (ny > 0f) -liftPx else liftPx).roundToInt()
                            IntOffset(sx, sy)
                        }
                            .widthIn(max = 132.dp).heightIn(min = 40.dp)
                            .alpha(if (st?.optBoolean("muted") == true) 0.45f else 1f)
                            .clip(shape)
                            .background(if (talking) talkingColor else palette.card)
                            .border(BorderStroke(if (selected) 2.5.dp else 1.2.dp, if (selected) palette.action else palette.vivid.copy(alpha = 0.7f)), shape)
                            .clickable(role = Role.Button, onClick = { spotTapped(selected, n, onTap) })
                            .semantics { contentDescription = desc; this.selected = selected }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // One line, ellipsised inside the 132 dp maximum width of the pill.
                        Text(
                            name,
                            color = if (talking) Color.White else palette.title,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                            style = Type.nav.copy(fontWeight = FontWeight.SemiBold),
                        )
                    }
                }
                // The caption is drawn over the bottom of the square, so it can cover the lower
                // ring labels and dots.
                if (caption != null) {
                    CompositionLocalProvider(LocalLayoutDirection provides direction) {
                        Box(
                            Modifier.align(Alignment.BottomCenter).padding(horizontal = 14.dp, vertical = 10.dp)
                                .clip(boxShape(16.dp)).background(palette.card.copy(alpha = 0.94f))
                                .border(BorderStroke(1.dp, palette.hair), boxShape(16.dp))
                                .padding(horizontal = 14.dp, vertical = 8.dp),
                            contentAlignment = Alignment.TopStart,
                        ) { Text(caption, color = palette.text, style = Type.small, textAlign = TextAlign.Center) }
                    }
                }
            }
        }
    }
}

/**
 * Draws in order glow, cross hairs, rings with labels, centre label, spot dots and then the car
 * marker, so later layers cover earlier ones. maxRange is the ring radius in pixels.
 */
private fun DrawScope.drawRadar(
    maxRange: Float,
    palette: OdoPalette,
    measurer: TextMeasurer,
    centerLabel: String,
    centerLabelStyle: TextStyle,
    spots: List<Spot>,
    selectedId: String?,
    talkingMap: Map<String, JSONObject>,
    talking: Color,
    ringLabels: List<String>,
    ringLabelStyle: TextStyle,
) {
    val c = center
    // The glow reaches 14 dp past maxRange, and its gradient reaches zero alpha at that edge.
    val glowReach = 14.dp.toPx()

    // A glow that fades out just past the outer ring.
    drawCircle(
        brush = Brush.radialGradient(
            0.0f to palette.vivid.copy(alpha = 0.16f),
            0.78f to palette.vivid.copy(alpha = 0.05f),
            1.0f to palette.vivid.copy(alpha = 0.0f),
            center = c,
            radius = maxRange + glowReach,
        ),
        center = c,
        radius = maxRange + glowReach,
    )

    // Cross hairs through the centre, 1dp wide.
    drawLine(
        color = palette.hair,
        start = c - Offset(0f, maxRange),
        end = c + Offset(0f, maxRange),
        strokeWidth = 1.dp.toPx(),
    )
    drawLine(
        color = palette.hair,
        start = c - Offset(maxRange, 0f),
        end = c + Offset(maxRange, 0f),
        strokeWidth = 1.dp.toPx(),
    )

    // One ring per range; the outermost one is drawn stronger.
    Radar.RINGS.forEachIndexed { i, ring ->
        val outer = i == Radar.RINGS.lastIndex
        // Each ring's radius is maxRange scaled by Radar.reach for that range.
        val r = maxRange * Radar.reach(ring)
        drawCircle(
            color = palette.vivid.copy(alpha = if (outer) 0.6f else 0.34f),
            center = c,
            radius = r,
            style = Stroke(width = (if (outer) 2 else 1).dp.toPx()),
        )

        // The ring's distance label, set on the ring itself.
        val placed = measurer.measure(ringLabels[i], ringLabelStyle)
        // Each label sits at 0.6 rad from straight down, toward the right, because y grows
        // downward. With r at 200 px that is about (113, 165) from the centre plus 9 dp down, with
        // the label centred on that point.
        drawText(
            placed,
            topLeft = c + Offset(
                r * sin(0.6f) - placed.size.width / 2f,
                r * cos(0.6f) - placed.size.height / 2f + 9.dp.toPx(),
            ),
        )
    }

    // The centre label, set above the outer ring.
    val placedName = measurer.measure(centerLabel, centerLabelStyle)
    // The label's bottom sits 1 dp above the outer ring's top. With c.y at 300, maxRange at 250,
    // height 40 and density 2, its top is 300 - 250 - 40 - 2 = 8 px.
    drawText(
        placedName,
        topLeft = Offset(
            c.x - placedName.size.width / 2f,
            c.y - maxRange - placedName.size.height - 1.dp.toPx(),
        ),
    )

    // Spots, placed by measured distance and compass bearing.
    spots.forEach { spot ->
        val (dx, dy) = Radar.place(spot.metres, spot.bearing, maxRange)
        // Each dot uses the same placement as its label in RadarView, relative to the canvas
        // centre.
        val posn = c + Offset(dx, dy)
        val selected = selectedId == spot.id
        // The halo is drawn before the dot, so the 8 dp dot sits inside the 14 dp halo.
        if (selected) {
            drawCircle(palette.action.copy(alpha = 0.28f), radius = 14.dp.toPx(), center = posn)
        }
        // Talking state comes from the peer map by spot id, and a missing entry draws the normal
        // vivid dot.
        val isTalking = talkingMap[spot.id]?.optBoolean("talking") == true
        drawCircle(
            if (isTalking) talking else palette.vivid,
            radius = (if (selected) 8 else 6).dp.toPx(),
            center = posn,
        )
    }

    // The car, at the centre.
    drawCircle(palette.vivid.copy(alpha = 0.3f), radius = 22.dp.toPx(), center = c)
    // The 22 dp translucent disc, the 15 dp solid disc and the 5 dp dot stack into one marker
    // drawn after every spot.
    drawCircle(palette.vivid, radius = 15.dp.toPx(), center = c)
    drawCircle(palette.onVivid, radius = 5.dp.toPx(), center = c)
}

/** Tapping a dot selects it; tapping the selected one again lets go. */
private fun spotTapped(
    selected: Boolean,
    spot: Spot,
    onSelect: (spot: String?) -> Unit,
) = onSelect(if (selected) null else spot.id)

/** The state hint's wording. */
@StringRes
private fun stateText(state: String?): Int = when (state) {
    // A missing link object gives null, and a link without "state" gives "" through optString, so
    // both show the account text. "off" and "no_wifi" share one text, and any other unknown value
    // falls to unsupported.
    null, ""        -> R.string.wk_st_account
    "on"            -> R.string.wk_st_on
    "off", "no_wifi" -> R.string.wk_st_off
    "no_permission" -> R.string.wk_st_permission
    "no_location"   -> R.string.wk_st_location
    "searching"     -> R.string.wk_st_searching
    "no_internet"   -> R.string.wk_st_internet
    "bt_off"        -> R.string.wk_st_bt_off
    else            -> R.string.wk_st_unsupported
}

@Composable
fun TalkButton(walkie: JSONObject, modifier: Modifier) {
    val palette = LocalPalette.current
    // isNull is true both for a missing key and for JSON null, so talker is null in either case.
    // busy means someone else holds the channel while this device is not talking.
    val talking = walkie.optBoolean("talking")
    val talker = if (walkie.isNull("talker")) null
    else walkie.optString("talker")
    val busy = talker != null && !talking
    // Icon and text share this colour: white while talking, plain text while busy, and onVivid on
    // the idle gradient.
    val onColor = if (talking) Color.White else if (busy) palette.text else palette.onVivid
    val radioGradient = Brush.radialGradient(
        listOf(
            lerp(palette.vivid, Color.White, 0.3f),
            palette.vivid,
            lerp(palette.vivid, Color.Black, if (!palette.night) 0.1f else 0.3f),
        )
    )

    // Red while live, raised while someone else holds, vivid gradient while idle.
    Column(
        modifier
            .clip(boxShape(40.dp))
            .then(
                if (talking) Modifier.background(Color(0xFFB42318))
                else if (!busy) Modifier.background(radioGradient)
                else Modifier.background(palette.raised)
            )
            // Keyed to Unit so the gesture detector is not restarted on recomposition.
            .pointerInput(Unit) {
                // Each gesture waits for a down and asks Walkie.press. A false answer ends the
                // gesture without release, since nothing was pressed.
                awaitEachGesture {
                    awaitFirstDown(requireUnconsumed = false)
                    // requireUnconsumed = false lets the press start even if another handler
                    // already consumed the down.
                    if (!Walkie.press()) return@awaitEachGesture

                    // Hold to deliver; releasing the press lets go. Sliding off the button does not
                    // cancel (waitForUpOrCancellation would), so a lift above it can latch.
                    var up: PointerInputChange? = null
                    while (up == null) {
                        // Only the first change of each event is examined, so the tracked pointer
                        // is whichever comes first in the list.
                        val c = awaitPointerEvent().changes.first()
                        // A change consumed before any up ends the loop with up still null, which
                        // leads to the release below.
                        if (c.changedToUp()) up = c else if (c.isConsumed) break
                    }
                    // Positions are local to the button. A lift at y 40 releases, while a lift at
                    // y -40, above the top edge, returns without release and the press stays held.
                    if (up != null) { if (up.position.y >= 0f) Walkie.release(); return@awaitEachGesture }

                    // Cancelled gesture: withdraw the request.
                    Walkie.release()
                }
            }
            .padding(24.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 72 dp icon drawn from the path data, tinted with the same colour as the text.
        OdoIcon(
            "M7.5 12V6Q7.5 4.12 8.81 2.81Q10.12 1.5 12 1.5Q13.88 1.5 15.19 2.81Q16.5 4.12 16.5 6V12Q16.5 13.88 15.19 15.19Q13.88 16.5 12 16.5Q10.12 16.5 8.81 15.19Q7.5 13.88 7.5 12ZM19.5 12Q19.5 11.7 19.28 11.47Q19.05 11.25 18.75 11.25Q18.45 11.25 18.22 11.47Q18 11.7 18 12Q18 13.24 17.53 14.34Q17.06 15.42 16.24 16.24Q15.42 17.06 14.34 17.53Q13.24 18 12 18Q10.76 18 9.66 17.53Q8.58 17.06 7.76 16.24Q6.94 15.42 6.47 14.34Q6 13.24 6 12Q6 11.7 5.78 11.47Q5.55 11.25 5.25 11.25Q4.95 11.25 4.72 11.47Q4.5 11.7 4.5 12Q4.5 13.45 5.02 14.74Q5.53 16.03 6.45 17.03Q7.36 18.02 8.58 18.68Q9.8 19.31 11.23 19.45H11.25V22.5Q11.25 22.8 11.47 23.03Q11.7 23.25 12 23.25Q12.3 23.25 12.53 23.03Q12.75 22.8 12.75 22.5V19.45Q14.18 19.31 15.4 18.68Q16.64 18.02 17.55 17.03Q18.47 16.03 18.98 14.74Q19.5 13.45 19.5 12Z",
            onColor, iconSize = 72.dp,
        )
        Text(
            when {
                talking -> stringResource(R.string.wk_talking)
                // busy already implies talker is non-null, so the !! holds. A talker of "…" is
                // shown with the anonymous label.
                busy -> stringResource(R.string.wk_other, talker!!.takeIf { it != "…" } ?: stringResource(R.string.wk_anon))
                else -> stringResource(R.string.wk_hold)
            },
            color = onColor, textAlign = TextAlign.Center, style = Type.title,
        )
    }
}

// Body of the status card: the connection code, the link states, the show-me chips
// and the peer list with mute controls.
@Composable
private fun ColumnScope.statusContent(model: AppViewModel, st: JSONObject, running: Boolean) {
    // weight(1f) takes the card's spare height, and everything, including the stop button at the
    // end, scrolls within it.
    val scroll = rememberScrollState()
    Column(
        Modifier.weight(1f).verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The code, split after four characters; "open" when there is none.
        val code = if (st.isNull("code")) null else st.optString("code")
        // A code "ABCDEFGH" shows as "ABCD-EFGH". A code of four characters or fewer ends with a
        // bare "-". A missing or null code shows the open label.
        Text(
            if (code != null) Bidi.ltr(code.take(4) + "-" + code.drop(4)) else stringResource(R.string.wk_open),
            style = Type.title, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )

        // Link states for Bluetooth, Wi-Fi and internet, with their peer counts.
        val links = st.optJSONObject("links")
        // Always three lines in this fixed order, even when links is missing; the missing case
        // falls back to the account text.
        for ((key, label) in listOf("bluetooth" to R.string.wk_bt, "wifi" to R.string.wk_wifi, "internet" to R.string.wk_net)) {
            val l = links?.optJSONObject(key)
            // A missing count reads as 0 and is hidden. Three peers append " (3)" after the state
            // text.
            val n = l?.optInt("peers")?.takeIf { it > 0 }
            Muted(
                stringResource(label) + ": " +
                    stringResource(stateText(l?.optString("state"))) +
                    (n?.let { " ($it)" } ?: ""),
                style = Type.body,
            )
        }

        // Whether this car is shown to peers; an unset choice counts as off.
        if (running) {
            // Only an explicit true counts as on, so an unset choice selects the Off chip.
            val on = model.walkieShow == true
            val car = model.walkieCar
            Text(stringResource(R.string.wk_show_me), style = Type.section)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Tapping On while already on makes no call.
                Chip(stringResource(R.string.wk_show_on), on, { if (!on) model.setWalkieShow(true) }, Modifier.weight(1f))
                // Off writes false when on or unset, which also records an unset choice and stops
                // ShowAsk from showing. Tapping Off when it is already false makes no call.
                Chip(stringResource(R.string.wk_show_off), !on, { if (on || model.walkieShow == null) model.setWalkieShow(false) }, Modifier.weight(1f))
            }
            // Names the shown car when there is one, otherwise explains the option.
            Muted(
                if (on && car.isNotEmpty()) stringResource(R.string.wk_my_car, car)
                else stringResource(R.string.wk_show_me_body),
            )
        }

        // Nearby peers, each with a mute toggle.
        val peers = st.optJSONArray("peers")
        // Counts the raw array, so entries that the peer map in Live collapses or drops are still
        // counted here.
        val n = peers?.length() ?: 0
        Text(
            if (n == 0) stringResource(R.string.wk_nobody) else stringResource(R.string.wk_near, n),
            style = Type.section,
        )
        for (i in 0 until n) {
            // getJSONObject throws a JSONException when an entry is not an object, unlike the
            // optJSONObject used in Live.
            val p = peers!!.getJSONObject(i)
            // The name column takes the spare width; the mute chip keeps its size.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                    Text(p.optString("name").ifEmpty { stringResource(R.string.wk_anon) }, style = Type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // Distance, only when known.
                    if (!p.isNull("metres")) Muted(stringResource(R.string.wk_metres, p.optInt("metres")), maxLines = 1)
                }
                // The chip is selected while muted, and a tap sends the opposite of the current
                // muted flag for the peer's raw id, not the Near.key form.
                Chip(
                    stringResource(if (p.optBoolean("muted")) R.string.wk_unmute else R.string.wk_mute),
                    p.optBoolean("muted"),
                    { Walkie.mute(p.optString("id"), !p.optBoolean("muted")) },
                )
            }
        }

        // Live gives way to Setup only once Walkie's state reports "on" as false through
        // rememberWalkie.
        OdoButton(stringResource(R.string.wk_stop), onClick = { model.stopWalkie() }, modifier = Modifier.fillMaxWidth(), false)
    }
}
