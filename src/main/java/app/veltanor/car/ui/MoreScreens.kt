/*
 * Builds the secondary tabs and account overlays as Compose screens that read their state from one
 * AppViewModel and send every user action back through its setters and requests. The centre
 * directory combines a chosen city or the device's last location fix into an origin, asks the
 * directory to rank centres against it, and scrolls to a focused centre that is cleared when the
 * screen leaves composition. Code lookup and the assistant keep their typed input in saveable
 * state, and the view model holds the last query and answer. Handoff and pairing start their
 * server requests when they enter composition and tear them down through the disposable their
 * effect returns. Shared helpers pick a localized text, open external apps, and draw QR codes.
 */
package app.veltanor.car.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import app.veltanor.car.R
import app.veltanor.car.car.SpeedMonitor
import app.veltanor.car.core.BannerAd
import app.veltanor.car.core.Bidi
import app.veltanor.car.core.Capability
import app.veltanor.car.core.Citation
import app.veltanor.car.core.Explanation
import app.veltanor.car.core.GeoPoint
import app.veltanor.car.core.Origin
import app.veltanor.car.core.Qr
import app.veltanor.car.core.RankedCenter
import app.veltanor.car.core.ScreenAccess
import app.veltanor.car.core.ThemeSpec
import app.veltanor.car.core.pick

// The "more" tabs (centres, codes, assistant, capabilities, themes, settings) and the account
// overlays (pairing, web handoff, inbox, licences).

/** A localized map read in the app's language, else English, else any text. */
private fun Map<String, String>.text(vm: AppViewModel): String? = pick(vm.language)?.text

/** Opens [intent]; when no app can take it, says [failed]. */
private fun Context.open(vm: AppViewModel, intent: Intent, failed: Int) {
    // FLAG_ACTIVITY_NEW_TASK lets the start work from a Context that is not an Activity, and
    // runCatching turns any thrown error, such as no app handling the intent, into a user message
    // instead of a crash.
    runCatching { startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        .onFailure { vm.setMessage(UiMessage(failed)) }
}

// ----- QR ------------------------------------------------------------------------------------

/** [text] as a QR code: dark modules on a white square, whatever the theme. */
@Composable
fun QrImage(text: String, modifier: Modifier = Modifier) {
    // The encoding is redone only when the text changes; if Qr.encode throws, the elvis return
    // leaves this composable with nothing drawn.
    val modules = remember(text) { runCatching { Qr.encode(text) }.getOrNull() } ?: return
    // aspectRatio(1f) keeps the canvas square and the white background keeps the code readable
    // under a dark theme.
    Canvas(modifier.aspectRatio(1f).background(Color.White)) {
        // The grid is sized from the shorter side, so the code fits inside the square; for
        // example, 300 px over 25 modules gives a cell of 12 px.
        val cell = size.minDimension / modules.size
        // The outer index is the row and becomes y; with a 12 px cell, a dark module at x = 3, y =
        // 4 is drawn at (36, 48) with a 12.5 px square.
        modules.forEachIndexed { y, row ->
            row.forEachIndexed { x, dark ->
                // Each cell is drawn a hair larger so neighbouring modules leave no seams.
                if (dark) drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell + 0.5f, cell + 0.5f))
            }
        }
    }
}

// ----- Service centres -----------------------------------------------------------------------

/** The device's last known fix, when location is granted; an exact origin, not a city. */
@SuppressLint("MissingPermission")
private fun deviceOrigin(context: Context): Origin? {
    // Either a fine or a coarse grant is enough to read a fix.
    val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        .any { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
    // Without any location grant the directory gets no device origin, and the caller falls back to
    // the chosen city or to no origin.
    if (!granted) return null
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
    // Every enabled provider is asked for its cached fix and the newest by timestamp wins; an
    // empty list, null fixes or a thrown exception all end in null.
    val fix = runCatching { manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time } }
        .getOrNull() ?: return null
    // Only latitude and longitude are kept; the fix's accuracy and time are dropped once it has
    // been chosen.
    return Origin(GeoPoint(fix.latitude, fix.longitude))
}

/**
 * Maps a service key to its localized label; an unknown key is shown as-is, wrapped for
 * left-to-right display so it reads correctly in right-to-left languages.
 */
@Composable
internal fun serviceLabel(s: String): String = when (s) {
    "diagnostics" -> stringResource(R.string.svc_diagnostics); "engine" -> stringResource(R.string.svc_engine)
    "oil" -> stringResource(R.string.svc_oil); "brakes" -> stringResource(R.string.svc_brakes)
    "tires" -> stringResource(R.string.svc_tires); "battery" -> stringResource(R.string.svc_battery)
    "electrical" -> stringResource(R.string.svc_electrical); "hybrid_ev" -> stringResource(R.string.svc_hybrid_ev)
    "transmission" -> stringResource(R.string.svc_transmission); "suspension" -> stringResource(R.string.svc_suspension)
    "ac" -> stringResource(R.string.svc_ac); "body" -> stringResource(R.string.svc_body)
    "glass" -> stringResource(R.string.svc_glass); "inspection" -> stringResource(R.string.svc_inspection)
    "parts" -> stringResource(R.string.svc_parts); "towing" -> stringResource(R.string.svc_towing)
    "wash" -> stringResource(R.string.svc_wash)
    else -> Bidi.ltr(s)
}

/** The directory: service and city filters, the centre banners, and the centres nearest first. */
@Composable
fun CentersScreen(model: AppViewModel) {
    // Captured for deviceOrigin, which needs a Context for the permission check and the
    // LocationManager.
    val context = LocalContext.current
    val service = model.centersService
    val focus = model.focusCenterId
    val city = model.prefs.centerCity
    // The chosen city is the origin (approximate); without one, the device's own fix.
    val device = remember { deviceOrigin(context) }
    // A model origin wins; otherwise the device fix is used only while no city is chosen, so a
    // chosen city with no model origin leaves origin null and shows the pick-a-city hint.
    val origin = model.origin ?: device.takeIf { city == null }
    val directory = model.directory
    // A null service becomes an empty filter list, which is passed as the "all services" case; the
    // result is then re-sorted so the focused centre comes first.
    val ranked = directory.rank(origin, listOfNotNull(service), model.activeMakeId, city)
        .sortedWith(CentersFocusComparator(focus))
    val services = directory.services
    val banners = model.centerBanners
    // The list state belongs to the right-hand results column, so the focus effect can scroll it.
    val list = rememberLazyListState()
    // The focused centre sorts first: land on it.
    LaunchedEffect(focus) { if (focus != null) list.animateScrollToItem(0) }
    // A focus request is used up once the directory is left.
    DisposableEffect(Unit) { onDispose { model.setFocusCenterId(null) } }

    // Two panes share the width in a 1 : 1.4 ratio: filters and banners on the left, results on
    // the right.
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        LazyColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { Text(stringResource(R.string.centers_title), style = Type.title) }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The "all services" chip is selected when no service is set, and tapping it
                    // clears the filter.
                    item { Chip(stringResource(R.string.centers_all_services), service == null, { model.setCentersService(null) }) }
                    // Service chips are keyed by the service string, so each chip keeps its
                    // identity when the list changes.
                    items(services.size, key = CentersServiceItemKey({ it as String }, services),
                        contentType = CentersServiceItemContentType(CentersNullItemKey, services)) { i ->
                        Chip(serviceLabel(services[i]), service == services[i], { model.setCentersService(services[i]) })
                    }
                }
            }
            item {
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    item { Chip(stringResource(R.string.centers_all_cities), city == null, { model.chooseCity(null) }) }
                    // Only cities that have centres are offered, so a city chip never leads to an
                    // empty result by itself.
                    val cities = directory.citiesWithCenters
                    items(cities.size) { i ->
                        val c = cities[i]
                        // A city's name falls back to its raw key when no localized name exists;
                        // the chip is selected when its key equals the stored city.
                        Chip(c.names.text(model) ?: Bidi.ltr(c.key), city == c.key, { model.chooseCity(c.key) })
                    }
                }
            }
            // The hint appears only when neither a model origin nor a usable device fix exists.
            if (origin == null) item { Muted(stringResource(R.string.nearest_pick_city)) }
            // Banners sit under the filters in the left column, each item built from the banners
            // list and the view model.
            items(banners.size, contentType = CentersItemContentType(CentersNullItemContentType, banners)) { i ->
                CentersBannerItem(banners, model)(this, i)
            }
        }
        Box(Modifier.weight(1.4f).fillMaxHeight()) {
            when {
                // An empty directory and an empty filtered result show different messages, so the
                // user can tell missing data from filters that are too narrow.
                directory.centers.isEmpty() -> EmptyState(PIN, stringResource(R.string.centers_empty))
                ranked.isEmpty() -> EmptyState(PIN, stringResource(R.string.centers_empty_filter))
                else -> LazyColumn(Modifier.fillMaxSize(), state = list, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Result rows are keyed by centre id, so scroll position and item state follow
                    // a centre when the ranking changes.
                    items(ranked.size, key = CentersItemKey({ (it as RankedCenter).center.id }, ranked),
                        contentType = CentersItemContentType(CentersNullItemContentType, ranked)) { i ->
                        CentersRankedItem(ranked, model, service, focus)(this, i)
                    }
                }
            }
        }
    }
}

/** One centre: name, distance, address, services, offers, and call / directions. */
@Composable
fun CenterRow(vm: AppViewModel, c: RankedCenter, service: String?, highlighted: Boolean) {
    val p = LocalPalette.current
    val context = LocalContext.current
    val center = c.center
    // A centre with no readable name shows an empty title; the same name is also used as the map
    // label below.
    val name = center.names.text(vm) ?: ""
    // A highlighted centre gets a 2.5 dp border in the action colour; otherwise the modifier is
    // left unchanged.
    OdoCard(
        Modifier.fillMaxWidth()
            .then(if (highlighted) Modifier.border(BorderStroke(2.5.dp, p.action), boxShape(26.dp)) else Modifier)
    ) {
        RowSpaced {
            Text(name, style = Type.section)
            if (center.verified) ToneBadge(stringResource(R.string.center_verified))
            // Kept only for diagnostics: it offers none of the asked services.
            if (service != null && c.fit == 2) Badge(stringResource(R.string.nearest_diagnostics_only), p.raised, p.text)
        }
        RowSpaced {
            // The distance line is shown only when the ranking computed a distance.
            c.km?.let { km ->
                val shown = Bidi.ltr(Fmt.number(km, 1))
                // An approximate distance, from a city origin, uses the "about" wording; the
                // number is formatted to one decimal and kept left-to-right.
                Text(stringResource(if (c.approximate) R.string.center_about_km else R.string.center_km, shown), style = Type.body)
            }
            // The rating line appears only when an average exists; the count is converted to
            // Double so the same number formatter serves both values.
            center.ratingAverage?.let { Muted(Bidi.ltr("★ ${Fmt.number(it, 1)} (${Fmt.number(center.ratingCount.toDouble())})")) }
        }
        center.addresses.text(vm)?.let { Text(it, style = Type.body) }
        center.hours.text(vm)?.let { Muted(it) }
        center.descriptions.text(vm)?.let { Muted(it) }
        if (center.services.isNotEmpty()) Muted(center.services.map { serviceLabel(it) }.joinToString(" · "))
        center.offers.forEach { offer ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                RowSpaced {
                    ToneBadge(stringResource(R.string.offer_tag))
                    Text(offer.titles.text(vm) ?: "", style = Type.body)
                }
                offer.bodies.text(vm)?.let { Muted(it) }
                RowSpaced {
                    offer.code?.let { CodeText(it, style = Type.body) }
                    Fmt.date(offer.endsOn)?.let { Muted(it) }
                }
            }
        }
        // Directions use the centre's own point, else its city's point when the directory knows
        // that city.
        val point = center.point ?: vm.directory.city(center.city)?.point
        val address = center.addresses.text(vm)
        RowSpaced {
            center.phone?.let { phone ->
                OdoButton(stringResource(R.string.center_call), {
                    // Only digits and '+' are kept for the dial URI, so "+49 (30) 123" becomes
                    // "+4930123"; the dialer opens without calling.
                    context.open(vm, Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.filter { it.isDigit() || it == '+' })),
                        R.string.center_open_failed)
                }, primary = false)
            }
            // The centre's own point, else its city's; with neither, its address as the query.
            val geo = when {
                // The coordinates appear twice so the map app centres on the point and labels it;
                // the encoded name sits in the parentheses, so a space becomes %20.
                point != null -> "geo:${point.lat},${point.lng}?q=${point.lat},${point.lng}(${Uri.encode(name)})"
                // With no coordinates, 0,0 is a placeholder and the map app searches for the
                // encoded address text instead.
                address != null -> "geo:0,0?q=${Uri.encode(address)}"
                else -> null
            }
            if (geo != null) {
                OdoButton(stringResource(R.string.center_directions), {
                    context.open(vm, Intent(Intent.ACTION_VIEW, Uri.parse(geo)), R.string.center_open_failed)
                }, primary = false)
            }
        }
    }
}

/** A sponsored banner: labelled as an ad; a centre banner opens its centre, the close hides it. */
@Composable
fun BannerRow(vm: AppViewModel, ad: BannerAd, onCenter: (Int) -> Unit) {
    val p = LocalPalette.current
    // Only banners whose action is "center" get a target id; any other action leaves the card
    // without a click handler.
    val target = ad.centerId.takeIf { ad.action == "center" }
    // On tap the view model records the banner tap before the caller is asked to open the centre.
    OdoCard(
        Modifier.fillMaxWidth(),
        onClick = target?.let { id -> { vm.bannerTapped(ad); onCenter(id) } },
    ) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Badge(stringResource(R.string.ad_label), p.raised, p.muted)
                Text(ad.titles.text(vm) ?: "", style = Type.section)
                ad.bodies.text(vm)?.let { Text(it, style = Type.body) }
                ad.sponsor?.let { Muted(it) }
            }
            // Closing goes through the view model, which owns the list of banners shown.
            IconAction(CROSS, stringResource(R.string.ad_close), { vm.closeBanner(ad) })
        }
    }
}

// ----- Trouble codes --------------------------------------------------------------------------

private val CODE_KINDS = listOf(
    "any" to R.string.kind_any,
    "dtc_standard" to R.string.kind_dtc_standard,
    "oem_code" to R.string.kind_oem_code,
    "inspection_symbol" to R.string.kind_inspection_symbol,
    "screen_alert" to R.string.kind_screen_alert,
)

/** Look up a code: the code, its kind and optional module, then the explanation beside it. */
@Composable
fun CodeScreen(model: AppViewModel) {
    // The last query drives both the initial field values and the result pane.
    val q = model.codeQuery
    // The fields start from the last query, so returning to the tab shows what produced the
    // visible result, and rememberSaveable keeps edits across configuration changes.
    var input by rememberSaveable { mutableStateOf(q?.input ?: "") }
    var ecu by rememberSaveable { mutableStateOf(q?.ecu ?: "") }
    // Kept as a MutableState object rather than a delegate so the chip items can read and write it
    // directly.
    val kind = rememberSaveable { mutableStateOf(q?.kind ?: "any") }
    val hideKeyboard = rememberHideKeyboard()
    // Every lookup goes through here, so the keyboard is always hidden first and the field values
    // are normalized the same way.
    fun explain(code: String) {
        hideKeyboard()
        // "any" is sent as no kind and a blank module as null; the module is trimmed, so spaces
        // alone count as blank.
        model.explain(code, kind.value.takeIf { it != "any" }, ecu.trim().ifEmpty { null })
    }

    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        Column(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(stringResource(R.string.code_title), style = Type.title)
            Muted(stringResource(R.string.code_intro), style = Type.body)
            OdoField(input, { input = it }, stringResource(R.string.code_hint), ltr = true, capitalizeAll = true)
            Muted(stringResource(R.string.code_kind_label))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One chip per kind, each given the shared kind state to select from.
                items(CODE_KINDS.size, contentType = CodeScreenContentTypeLambda({ null }, CODE_KINDS)) { i ->
                    CodeScreenChipItem(CODE_KINDS, kind)(this, i)
                }
            }
            OdoField(ecu, { ecu = it }, stringResource(R.string.code_ecu_hint), ltr = true, capitalizeAll = true)
            // The button stays disabled for blank input and while the view model is busy, which
            // blocks overlapping lookups.
            OdoButton(stringResource(R.string.code_explain), { explain(input) },
                Modifier.fillMaxWidth(), enabled = input.isNotBlank() && !model.busy)
        }
        Column(
            Modifier.weight(1.3f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Accepting a suggestion overwrites the typed field and looks up the corrected code
            // directly, so the field and the new query match.
            if (q != null) CodeResult(model, q) { corrected -> input = corrected; explain(corrected) }
        }
    }
}

@Composable
private fun CodeResult(vm: AppViewModel, q: CodeQuery, useSuggestion: (String) -> Unit) {
    // r is the server result; q also carries the inputs it was made from.
    val r = q.result
    // "Keep as typed" hides the suggestion for this result only.
    var kept by remember(q) { mutableStateOf(false) }
    OdoCard(Modifier.fillMaxWidth()) {
        RowSpaced {
            CodeText(r.normalizedCode, style = Type.title)
            r.suffix?.let { Muted(stringResource(R.string.exp_suffix) + " " + Bidi.ltr(it)) }
        }
        if (r.offline) Muted(stringResource(R.string.exp_offline_note))
        val suggestion = r.suggestion
        // The suggestion shows until the user keeps the typed code; because kept is keyed on q, a
        // new query shows its suggestion again.
        if (suggestion != null && !kept) {
            Text(stringResource(R.string.code_suggestion, Bidi.ltr(suggestion.correctedCode)), style = Type.body)
            RowSpaced {
                OdoButton(stringResource(R.string.code_use_suggestion), { useSuggestion(suggestion.correctedCode) })
                OdoButton(stringResource(R.string.code_keep), { kept = true }, primary = false)
            }
        }
        val e = r.explanation
        when {
            // A "matched" result with no explanation falls through to the no-reference text in the
            // last branch.
            r.result == "matched" && e != null -> ExplanationBody(vm, e)
            // The ambiguous text names the field to add: the module when needsField is "ecu",
            // otherwise the kind.
            r.result == "ambiguous" ->
                Text(stringResource(if (r.needsField == "ecu") R.string.exp_ambiguous_ecu else R.string.exp_ambiguous_kind), style = Type.body)
            r.result == "not_applicable" -> Text(stringResource(R.string.exp_not_applicable), style = Type.body)
            else -> {
                Text(stringResource(R.string.exp_no_reference), style = Type.body)
                if (r.needsField == "variant") Muted(stringResource(R.string.exp_needs_variant))
            }
        }
        // An ambiguous answer waits for the missing field; anything else may go to the log, once.
        if (r.result != "ambiguous" && vm.activeVehicle != null) {
            // The button switches to a disabled "saved" state once the code is in the saved set,
            // so one code is logged at most once from here.
            val saved = r.normalizedCode in vm.savedQueryCodes
            OdoButton(stringResource(if (saved) R.string.exp_saved else R.string.exp_save), { vm.saveLookupToLog(q) },
                primary = false, enabled = !saved)
        }
    }
    // A saved answer for the same code is shown as a separate card under the result, whatever the
    // lookup returned.
    vm.savedAnswer(r.normalizedCode)?.let { a ->
        OdoCard(Modifier.fillMaxWidth()) {
            RowSpaced {
                Text(stringResource(R.string.saved_answer_title), style = Type.section)
                if (a.approved) ToneBadge(stringResource(R.string.saved_answer_approved))
            }
            Text(a.text, style = Type.body)
            Muted(stringResource(R.string.saved_answer_note))
        }
    }
}

/**
 * Returns null for a kind not in CODE_KINDS or for null; "any" maps to its own label.
 */
@Composable
internal fun kindLabel(kind: String?): String? = CODE_KINDS.firstOrNull { it.first == kind }?.let { stringResource(it.second) }

/** An explanation: title, urgency and match, meaning, causes, steps, and where it comes from. */
@Composable
internal fun ExplanationBody(vm: AppViewModel, e: Explanation) {
    val p = LocalPalette.current
    e.title?.let { Text(it, style = Type.section) }
    RowSpaced {
        // Badge colours come from the urgency and whether the palette is in night mode.
        val (bg, fg) = severityColors(e.urgency, p.night)
        Badge(urgencyLabel(e.urgency), bg, fg)
        kindLabel(e.kind)?.let { Muted(it) }
        if (e.simulated) SimBadge()
    }
    // The match line names how specific the reference is; any other level shows no line.
    when (e.matchLevel) {
        "variant" -> R.string.exp_match_variant; "model" -> R.string.exp_match_model
        "make" -> R.string.exp_match_make; "standard" -> R.string.exp_match_standard
        else -> null
    }?.let { Muted(stringResource(it)) }
    // Only fallback and draft translations get a note; any other status shows nothing.
    when (e.translationStatus) {
        "fallback" -> Muted(stringResource(R.string.exp_translation_fallback))
        "draft" -> Muted(stringResource(R.string.exp_translation_draft))
    }
    LabeledSection(stringResource(R.string.exp_meaning), e.meaning)
    LabeledSection(stringResource(R.string.exp_proves), e.proves)
    // Causes become a bulleted block, one "• cause" per line.
    if (e.causes.isNotEmpty()) LabeledSection(stringResource(R.string.exp_causes), e.causes.joinToString("\n") { "• $it" })
    if (e.steps.isNotEmpty()) {
        // Steps are numbered from 1, so ["a", "b"] becomes "1. a" and "2. b" on separate lines.
        LabeledSection(stringResource(R.string.exp_steps), e.steps.mapIndexed { i, s -> "${i + 1}. $s" }.joinToString("\n"))
        Muted(stringResource(R.string.exp_steps_note))
    }
    LabeledSection(stringResource(R.string.exp_manual), e.manual)
    LabeledSection(stringResource(R.string.exp_technician), e.technician)
    LabeledSection(stringResource(R.string.exp_original_text), e.originalText)
    // Missing title, version or URL parts are dropped; when all three are absent the empty join
    // becomes null.
    LabeledSection(stringResource(R.string.exp_source),
        listOfNotNull(e.sourceTitle, e.sourceVersion?.let { Bidi.ltr(it) }, e.sourceUrl?.let { Bidi.ltr(it) })
            .joinToString("\n").ifEmpty { null })
    LabeledSection(stringResource(R.string.exp_reviewed), Fmt.date(e.reviewedAt))
    // The definition version is turned into text only when present, and kept left-to-right.
    LabeledSection(stringResource(R.string.exp_definition_version), e.definitionVersion?.let { Bidi.ltr("$it") })
    Muted(stringResource(R.string.exp_disclaimer))
}

// ----- Assistant ------------------------------------------------------------------------------

private val QUICK_QUESTIONS = listOf(R.string.assistant_q_spend, R.string.assistant_q_next, R.string.assistant_q_last_filter)

/** Ask about the active car: quick questions or free text; the answer with its sources. */
@Composable
fun AssistantScreen(model: AppViewModel) {
    var question by rememberSaveable { mutableStateOf("") }
    val hideKeyboard = rememberHideKeyboard()
    // Asking needs an active car and an idle view model; this gate applies to the quick chips and
    // the free-text button.
    val ready = model.activeVehicle != null && !model.busy
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        Column(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(stringResource(R.string.nav_assistant), style = Type.title)
            Muted(stringResource(R.string.assistant_intro), style = Type.body)
            if (model.activeVehicle == null) Muted(stringResource(R.string.home_no_vehicle), style = Type.body)
            // A quick chip is selected when the last asked question equals its localized text, so
            // switching language unselects it.
            QUICK_QUESTIONS.forEach { res ->
                val q = stringResource(res)
                // A tap while not ready does nothing, since the chip itself has no enabled flag.
                Chip(q, model.assistantQuestion == q, { if (ready) model.ask(q) }, Modifier.fillMaxWidth())
            }
            OdoField(question, { question = it }, stringResource(R.string.assistant_field))
            // The free-text question is sent as typed, without trimming, and the field is left
            // filled.
            OdoButton(stringResource(R.string.assistant_ask), { hideKeyboard(); model.ask(question) },
                Modifier.fillMaxWidth(), enabled = ready && question.isNotBlank())
        }
        Column(
            Modifier.weight(1.3f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The right pane stays empty until an answer exists.
            val answer = model.assistantAnswer
            if (answer != null) {
                OdoCard(Modifier.fillMaxWidth()) {
                    model.assistantQuestion?.let { Muted(it) }
                    Text(answer.answer, style = Type.body)
                }
                Text(stringResource(R.string.assistant_sources), style = Type.section)
                // An empty citation list shows an explicit "no sources" line instead of leaving
                // the heading alone.
                if (answer.citations.isEmpty()) Muted(stringResource(R.string.assistant_no_sources), style = Type.body)
                answer.citations.forEach { CitationRow(it) }
            }
        }
    }
}

@Composable
private fun CitationRow(c: Citation) {
    OdoCard(Modifier.fillMaxWidth(), contentPadding = androidx.compose.foundation.layout.PaddingValues(18.dp)) {
        RowSpaced {
            // A known citation type becomes a badge; any other type shows none.
            when (c.type) {
                "record" -> R.string.citation_record; "event" -> R.string.citation_event
                "invoice" -> R.string.citation_invoice; "manual" -> R.string.citation_manual
                else -> null
            }?.let { ToneBadge(stringResource(it)) }
            if (c.simulated) SimBadge()
        }
        c.label?.let { Text(it, style = Type.body) }
        RowSpaced {
            Fmt.date(c.at)?.let { Muted(it) }
            Fmt.money(c.amount, c.currency)?.let { Muted(it) }
            // The origin line appears only when the citation carries an origin.
            if (c.origin != null) Muted(originLabel(c.origin))
        }
    }
}

// ----- Capabilities ---------------------------------------------------------------------------

@Composable
private fun capabilityLabel(key: String): String = when (key) {
    "battery_data" -> stringResource(R.string.cap_battery_data)
    "dtc_read" -> stringResource(R.string.cap_dtc_read)
    "infotainment" -> stringResource(R.string.cap_infotainment)
    "maintenance_log" -> stringResource(R.string.cap_maintenance_log)
    "manual_code_entry" -> stringResource(R.string.cap_manual_code_entry)
    "native_screen_customization" -> stringResource(R.string.cap_native_screen_customization)
    "oem_alerts" -> stringResource(R.string.cap_oem_alerts)
    "open_on_screen" -> stringResource(R.string.cap_open_on_screen)
    "report_import" -> stringResource(R.string.cap_report_import)
    else -> Bidi.ltr(key)
}

/** What works with the active car: each capability with its status, check and source, then how
 *  the app reaches the car's screen. */
@Composable
fun CapabilitiesScreen(model: AppViewModel) {
    // Both may be null: with no variant the lists below are empty and only notes show.
    val variant = model.activeVariant
    val vehicle = model.activeVehicle
    // The catalog's key order, unknown keys after.
    val order = model.catalog?.capabilityKeys.orEmpty()
    // indexOf returns -1 for a key the catalog lacks, which is mapped to order.size; with order
    // [a, b, c], key z sorts after c, and the stable sort keeps unknown keys in their original
    // order.
    val caps = variant?.capabilities.orEmpty()
        .sortedBy { c -> order.indexOf(c.key).let { if (it < 0) order.size else it } }
    val access = variant?.screenAccess.orEmpty()
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        LazyColumn(Modifier.weight(1.3f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(stringResource(R.string.cap_title), style = Type.title)
                    vehicle?.let { Muted(vehicleTitle(model, it), style = Type.body) }
                }
            }
            // The unknown-variant note replaces the capability rows, since caps is empty then.
            if (variant == null) item(content = ComposableSingletonsMoreScreensKt.unknownVariantNoteLambda)
            // An archived variant gets its note above the capabilities that are still listed.
            if (vehicle != null && isArchivedVariant(model, vehicle)) item { Muted(stringResource(R.string.cap_archived_note), style = Type.body) }
            items(caps.size) { i -> CapabilityRow(model, caps[i]) }
        }
        LazyColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item(content = ComposableSingletonsMoreScreensKt.screenAccessTitleLambda)
            items(access.size) { i -> ScreenAccessRow(model, access[i]) }
            // The install note shows for a known variant with no screen-access entry that is both
            // "installed_in_car" and "verified".
            if (variant != null && access.none { it.type == "installed_in_car" && it.status == "verified" }) {
                item(content = ComposableSingletonsMoreScreensKt.installUnverifiedLambda)
            }
        }
    }
}

@Composable
private fun CapabilityRow(vm: AppViewModel, c: Capability) {
    val p = LocalPalette.current
    OdoCard(Modifier.fillMaxWidth()) {
        RowSpaced {
            Text(capabilityLabel(c.key), style = Type.section)
            // Any status other than the three known ones is labelled unverified.
            val status = stringResource(when (c.status) {
                "available" -> R.string.cap_status_available
                "requires_link" -> R.string.cap_status_requires_link
                "unavailable" -> R.string.cap_status_unavailable
                else -> R.string.cap_status_unverified
            })
            // Only "available" gets the tone badge; every other status uses the plain raised
            // badge.
            if (c.status == "available") ToneBadge(status) else Badge(status, p.raised, p.text)
        }
        Text(c.reason.text(vm) ?: stringResource(R.string.cap_no_reason), style = Type.body)
        // A verification time that Fmt.date cannot format is shown raw; without one the line says
        // not verified.
        Muted(c.verifiedAt?.let { stringResource(R.string.cap_verified) + " · " + (Fmt.date(it) ?: Bidi.ltr(it)) }
            ?: stringResource(R.string.cap_not_verified))
        // The source block drops missing parts and passes null when both are missing.
        LabeledSection(stringResource(R.string.cap_source),
            listOfNotNull(c.sourceTitle, c.sourceUrl?.let { Bidi.ltr(it) }).joinToString("\n").ifEmpty { null })
    }
}

@Composable
private fun ScreenAccessRow(vm: AppViewModel, s: ScreenAccess) {
    val p = LocalPalette.current
    OdoCard(Modifier.fillMaxWidth()) {
        RowSpaced {
            Text(when (s.type) {
                "installed_in_car" -> stringResource(R.string.screen_installed_in_car)
                "projected_from_phone" -> stringResource(R.string.screen_projected_from_phone)
                "car_browser" -> stringResource(R.string.screen_car_browser)
                else -> Bidi.ltr(s.type)
            }, style = Type.section)
            // Any status other than "verified" or "not_available" is shown as unverified.
            val status = stringResource(when (s.status) {
                "verified" -> R.string.screen_status_verified
                "not_available" -> R.string.screen_status_not_available
                else -> R.string.screen_status_unverified
            })
            if (s.status == "verified") ToneBadge(status) else Badge(status, p.raised, p.text)
        }
        s.note.text(vm)?.let { Text(it, style = Type.body) }
        Fmt.date(s.verifiedAt)?.let { Muted(stringResource(R.string.cap_verified) + " · " + it) }
    }
}

// ----- Themes ---------------------------------------------------------------------------------

/** The catalog's and the owner's themes; day / night / system; tap sounds with a preview. */
@Composable
fun ThemesScreen(model: AppViewModel) {
    // The catalog's themes and the owner's themes are listed separately, each under its own
    // heading.
    val ready = model.catalogThemes
    val own = model.ownThemes
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        LazyColumn(Modifier.weight(1.3f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item { Text(stringResource(R.string.themes_title), style = Type.title) }
            item(content = ComposableSingletonsMoreScreensKt.themesReadyTitleLambda)
            // Items are keyed by theme id, so rows keep their identity when the catalog updates.
            items(ready.size, key = ThemesFirstKeyAt({ it.id }, ready),
                contentType = ThemesFirstContentTypeAt(ThemesFirstDefaultKey, ready)) { i -> ThemesFirstItem(ready, model)(this, i) }
            item(content = ComposableSingletonsMoreScreensKt.themesOwnTitleLambda)
            // With no own themes, a note is shown where the list would be.
            if (own.isEmpty()) item { Muted(stringResource(R.string.themes_phone_note), style = Type.body) }
            items(own.size, key = ThemesSecondKeyAt({ it.id }, own),
                contentType = ThemesSecondContentTypeAt(ThemesSecondDefaultKey, own)) { i -> ThemesSecondItem(own, model)(this, i) }
        }
        Column(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            OdoCard(Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.themes_mode), style = Type.section)
                RowSpaced {
                    // Each mode chip is selected when the stored night mode equals its key.
                    for ((mode, label) in listOf("day" to R.string.mode_day, "night" to R.string.mode_night, "system" to R.string.mode_system)) {
                        Chip(stringResource(label), model.prefs.nightMode == mode, { model.setNightMode(mode) })
                    }
                }
            }
            OdoCard(Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.sounds_title), style = Type.section)
                Muted(stringResource(R.string.sounds_hint))
                // The on/off and preview controls appear only when the active theme has a sound
                // file.
                if (model.themeSoundFile == null) {
                    Muted(stringResource(R.string.sounds_none), style = Type.body)
                } else {
                    RowSpaced {
                        Chip(stringResource(R.string.sounds_on), model.prefs.uiSounds, { model.setUiSounds(true) })
                        Chip(stringResource(R.string.sounds_off), !model.prefs.uiSounds, { model.setUiSounds(false) })
                        OdoButton(stringResource(R.string.sounds_preview), { model.playTapSound(preview = true) }, primary = false)
                    }
                }
            }
            // Restoring goes through the view model.
            OdoButton(stringResource(R.string.themes_restore_default), { model.restoreDefaultTheme() },
                Modifier.fillMaxWidth(), primary = false)
            Muted(stringResource(R.string.themes_scope_note))
        }
    }
}

/** One theme: its colours, badges, and "use" unless it is the active one. */
@Composable
fun ThemeRow(vm: AppViewModel, t: ThemeSpec, catalog: Boolean = false) {
    // A theme is active when its id equals the active theme's id, which swaps the use button for a
    // badge.
    val active = vm.activeTheme.id == t.id
    OdoCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Four swatches in a fixed order: light background, light action, dark background,
                // dark action; the hairline border keeps swatches visible against a matching card
                // colour.
                for (hex in listOf(t.light.background, t.light.action, t.dark.background, t.dark.action)) {
                    Box(Modifier.size(28.dp).clip(CircleShape).background(hexColor(hex))
                        .border(BorderStroke(1.dp, LocalPalette.current.hair), CircleShape))
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(t.names.text(vm) ?: Bidi.ltr(t.id), style = Type.section)
                RowSpaced {
                    if (t.isDefault) ToneBadge(stringResource(R.string.themes_default_badge))
                    // Rows shown with catalog = false are badged as the owner's own themes.
                    if (!catalog) ToneBadge(stringResource(R.string.themes_own_badge))
                    if (t.highContrast) ToneBadge(stringResource(R.string.themes_high_contrast))
                    when (t.style.motion) {
                        "calm" -> Muted(stringResource(R.string.themes_motion_calm))
                        "lively" -> Muted(stringResource(R.string.themes_motion_lively))
                    }
                }
            }
            // The active theme gets a badge instead of a button, so it cannot be selected again.
            if (active) ToneBadge(stringResource(R.string.themes_active))
            else OdoButton(stringResource(R.string.themes_use), { vm.selectTheme(t.id) }, primary = false)
        }
    }
}

// ----- Settings -------------------------------------------------------------------------------

/** Language, account, notifications, speed access, plan, and the developer settings. */
@Composable
fun SettingsScreen(model: AppViewModel, onLanguageChange: (String) -> Unit) {
    val context = LocalContext.current
    // Push on needs POST_NOTIFICATIONS (API 33+) for anything to show; a refusal still switches
    // it on, as the server side does not depend on it.
    val notifyLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { model.setPush(true) }
    // The left pane holds language, account, notifications and speed access; the right pane holds
    // plan, developer settings and licences.
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        Column(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(stringResource(R.string.settings_title), style = Type.title)
            OdoCard(Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.settings_language), style = Type.section)
                LanguageChoice(model, onLanguageChange)
            }
            OdoCard(Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.settings_account), style = Type.section)
                // Guests get the pairing entry; signed-in users get handoff and logout instead.
                if (model.prefs.userIsGuest) {
                    Muted(stringResource(R.string.account_guest_note), style = Type.body)
                    OdoButton(stringResource(R.string.pair_title), { model.setOverlay(Overlay.Pairing) })
                } else {
                    Text(stringResource(R.string.account_signed_in), style = Type.body)
                    model.prefs.userEmail?.let { Text(Bidi.ltr(it), style = Type.body) }
                    RowSpaced {
                        OdoButton(stringResource(R.string.handoff_title), { model.setOverlay(Overlay.Handoff) }, primary = false)
                        OdoButton(stringResource(R.string.account_logout), { model.logout() }, primary = false, enabled = !model.busy)
                    }
                }
            }
            OdoCard(Modifier.fillMaxWidth()) {
                Muted(stringResource(R.string.push_body), style = Type.body)
                RowSpaced {
                    Chip(stringResource(R.string.push_on), model.prefs.push, {
                        // The permission is requested only on API 33 and above when it is not
                        // granted yet; otherwise push is switched on at once.
                        if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(context,
                                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                            notifyLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                        } else model.setPush(true)
                    })
                    // Turning push off needs no permission and goes straight to the view model.
                    Chip(stringResource(R.string.push_off), !model.prefs.push, { model.setPush(false) })
                }
            }
            // The phone's speed hides screens while driving; a head unit reads the car instead.
            if (!model.automotive) SpeedAccess()
        }
        Column(
            Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            OdoCard(Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.settings_plan), style = Type.section)
                val plan = model.entitlements
                // A null entitlement and an entitlement without a plan both show the unknown-plan
                // text.
                if (plan?.plan == null) {
                    Text(stringResource(R.string.plan_unknown), style = Type.body)
                } else {
                    RowSpaced {
                        Muted(stringResource(R.string.plan_line))
                        Text(Bidi.ltr(plan.plan), style = Type.body)
                        // Unrecognized statuses show no badge; only the plan name is shown.
                        when (plan.status) {
                            "active" -> R.string.plan_status_active; "trialing" -> R.string.plan_status_trialing
                            "past_due" -> R.string.plan_status_past_due; "canceled" -> R.string.plan_status_canceled
                            "expired" -> R.string.plan_status_expired
                            else -> null
                        }?.let { ToneBadge(stringResource(it)) }
                    }
                    // A trial end date that cannot be formatted is shown raw, left-to-right.
                    plan.trialEndsAt?.let { Muted(stringResource(R.string.plan_trial_ends, Fmt.date(it) ?: Bidi.ltr(it))) }
                }
                Muted(stringResource(R.string.plan_note))
            }
            OdoCard(Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.settings_developer), style = Type.section)
                // Keyed on the stored URL, so a save or any outside change resets the field to the
                // new value.
                var url by rememberSaveable(model.prefs.serverUrl) { mutableStateOf(model.prefs.serverUrl) }
                OdoField(url, { url = it }, stringResource(R.string.settings_server_url), ltr = true, keyboardType = KeyboardType.Uri)
                RowSpaced {
                    // Save is disabled when the trimmed value without trailing slashes equals the
                    // stored URL, so adding only spaces or a final '/' does not enable it.
                    OdoButton(stringResource(R.string.action_save), { model.setServerUrl(url) }, primary = false,
                        enabled = url.isNotBlank() && url.trim().trimEnd('/') != model.prefs.serverUrl)
                    // Sync is disabled while a sync runs.
                    OdoButton(stringResource(R.string.settings_sync), { model.sync() }, primary = false, enabled = !model.syncing)
                }
                LabeledSection(stringResource(R.string.settings_catalog_revision),
                    model.manifest?.revision?.let { Bidi.ltr("$it") } ?: stringResource(R.string.settings_catalog_none))
                // The version is read once per composition; a lookup failure leaves it null.
                val version = remember {
                    runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
                }
                LabeledSection(stringResource(R.string.settings_version), version?.let { Bidi.ltr(it) })
            }
            OdoButton(stringResource(R.string.settings_licenses), { model.setOverlay(Overlay.Licenses) },
                Modifier.fillMaxWidth(), primary = false)
        }
    }
}

/** Asks for the location grant that the phone's speed monitor reads; it starts on the next open. */
@Composable
private fun SpeedAccess() {
    val context = LocalContext.current
    // null before any request, then the result of the last request.
    var answer by remember { mutableStateOf<Boolean?>(null) }
    // The launcher only records the answer; the speed monitor is not started from here.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { answer = it }
    OdoCard(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.speed_title), style = Type.section)
        // A grant in this visit takes priority, so the user sees that it starts next time rather
        // than that it is on now.
        when {
            answer == true -> Text(stringResource(R.string.speed_on_next), style = Type.body)
            // Checked on every recomposition, so a grant made elsewhere shows as on.
            SpeedMonitor.allowed(context) -> Text(stringResource(R.string.speed_is_on), style = Type.body)
            else -> {
                Muted(stringResource(R.string.speed_body), style = Type.body)
                if (answer == false) Text(stringResource(R.string.speed_refused), style = Type.body)
                // Asks for fine location only; the button stays available after a refusal so the
                // user can try again.
                OdoButton(stringResource(R.string.speed_allow), { launcher.launch(Manifest.permission.ACCESS_FINE_LOCATION) }, primary = false)
            }
        }
    }
}

/** The bundled fonts' licence text. */
@Composable
fun LicensesScreen(model: AppViewModel) {
    // Read once while this screen stays in composition.
    val text = remember { model.licenseText() }
    OverlayScaffold(stringResource(R.string.settings_licenses), { model.setOverlay(null) }) {
        Column(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
            // The licence text is forced left-to-right so it reads correctly under a right-to-left
            // locale.
            Text(text, style = Type.small.copy(textDirection = TextDirection.Ltr))
        }
    }
}

// ----- Account overlays -----------------------------------------------------------------------

/** A one-time link to the secure site, as text and QR; cleared when the overlay closes. */
@Composable
fun HandoffScreen(model: AppViewModel) {
    // The link is requested as the overlay enters composition, and the disposable returned here
    // runs its cleanup when the overlay leaves.
    DisposableEffect(Unit) {
        model.requestHandoff()
        HandoffDisposable(model)
    }
    // The QR is shown when a link exists; otherwise the failure flag picks between an error and a
    // loading text.
    val handoff = model.handoff
    val qrDescription = stringResource(R.string.handoff_qr_cd)
    OverlayScaffold(stringResource(R.string.handoff_title), { model.setOverlay(null) }) {
        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
            Box(Modifier.fillMaxHeight().aspectRatio(1f, matchHeightConstraintsFirst = true), contentAlignment = Alignment.Center) {
                when {
                    // The content description gives screen readers a label for the image.
                    handoff != null -> QrImage(handoff.url, Modifier.fillMaxSize().semantics { contentDescription = qrDescription })
                    model.handoffFailed -> Text(stringResource(R.string.handoff_failed), style = Type.body)
                    else -> Muted(stringResource(R.string.handoff_loading), style = Type.body)
                }
            }
            Column(
                Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            ) {
                Text(stringResource(R.string.handoff_body), style = Type.body)
                if (handoff != null) {
                    Text(handoff.url, style = Type.body.copy(textDirection = TextDirection.Ltr))
                    Muted(stringResource(R.string.handoff_expiry))
                }
                // A new link can be requested only after a result or a failure, not while the
                // first request is still pending.
                if (handoff != null || model.handoffFailed) {
                    OdoButton(stringResource(R.string.handoff_new), { model.requestHandoff() }, primary = false)
                }
            }
        }
    }
}

/** Link this car screen to an account from a phone: the code and its QR until claimed. */
@Composable
fun PairingScreen(model: AppViewModel) {
    // Pairing starts on entry, and the returned disposable ends it when the overlay leaves
    // composition.
    DisposableEffect(Unit) {
        model.startPairing()
        PairingDisposable(model)
    }
    val pairing = model.pairing
    val state = model.pairingState
    OverlayScaffold(stringResource(R.string.pair_title), { model.setOverlay(null) }) {
        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
            Box(Modifier.fillMaxHeight().aspectRatio(1f, matchHeightConstraintsFirst = true), contentAlignment = Alignment.Center) {
                // A claimed state wins over everything; the QR shows only while pending with a
                // pairing present, and the failed state reuses the handoff's failure text.
                when {
                    state == "claimed" -> Text(stringResource(R.string.pair_done), style = Type.display)
                    pairing != null && state == "pending" -> QrImage(pairing.url, Modifier.fillMaxSize())
                    state == "expired" -> Text(stringResource(R.string.pair_expired), style = Type.body)
                    state == "failed" -> Text(stringResource(R.string.handoff_failed), style = Type.body)
                    else -> Muted(stringResource(R.string.handoff_loading), style = Type.body)
                }
            }
            Column(
                Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            ) {
                Text(stringResource(R.string.pair_card_body), style = Type.body)
                // Once claimed, the account number from the prefs is shown if present, and the
                // step text and code are replaced by a close button.
                if (state == "claimed") {
                    model.prefs.userId?.let { LabeledSection(stringResource(R.string.pair_account_number), Bidi.ltr(it)) }
                    OdoButton(stringResource(R.string.pair_close), { model.setOverlay(null) })
                } else {
                    Muted(stringResource(R.string.pair_steps), style = Type.body)
                    // The code is shown under the QR in the same pending case, so it can be typed
                    // when scanning is not possible.
                    if (pairing != null && state == "pending") {
                        Muted(stringResource(R.string.pair_code_label))
                        CodeText(pairing.code, style = Type.display)
                        Muted(stringResource(R.string.pair_expiry))
                    }
                    // Only an expired or failed pairing offers a restart; a pending one does not.
                    if (state == "expired" || state == "failed") {
                        OdoButton(stringResource(R.string.handoff_new), { model.startPairing() }, primary = false)
                    }
                }
            }
        }
    }
}

/** The server's notifications for this account; a failed load offers a retry. */
@Composable
fun InboxScreen(model: AppViewModel) {
    // Loads once each time the overlay enters composition; the retry below calls the same method.
    LaunchedEffect(Unit) { model.loadInbox() }
    val inbox = model.inbox
    OverlayScaffold(stringResource(R.string.inbox_title), { model.setOverlay(null) }) {
        Muted(stringResource(R.string.inbox_intro), style = Type.body)
        // The failure check comes first, so a failed reload shows the error even if older items
        // exist.
        when {
            model.inboxFailed -> EmptyState(CROSS, stringResource(R.string.inbox_failed)) {
                OdoButton(stringResource(R.string.action_refresh), { model.loadInbox() }, primary = false)
            }
            // null means not loaded yet, and nothing is drawn below the intro.
            inbox == null -> Unit
            inbox.isEmpty() -> EmptyState(ENVELOPE, stringResource(R.string.inbox_empty))
            else -> LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Items are keyed by notification id, so rows keep their identity when the list
                // reloads.
                items(inbox.size, key = { inbox[it].id }) { i ->
                    val n = inbox[i]
                    OdoCard(Modifier.fillMaxWidth()) {
                        RowSpaced {
                            Text(n.title, style = Type.section)
                            // The relative time is shown only when relTime can produce one.
                            relTime(n.createdAt)?.let { Muted(it) }
                        }
                        if (n.body.isNotBlank()) Text(n.body, style = Type.body)
                    }
                }
            }
        }
    }
}

// Plain placeholder icons: one solid shape each.
private const val PIN = "M12 2C8 2 5 5 5 9C5 14 12 22 12 22C12 22 19 14 19 9C19 5 16 2 12 2Z"
private const val CROSS = "M5 7L7 5L12 10L17 5L19 7L14 12L19 17L17 19L12 14L7 19L5 17L10 12Z"
private const val ENVELOPE = "M3 5H21V19H3Z"
