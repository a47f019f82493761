/*
 * Builds the add-vehicle flow as Compose screens chosen from saved UI state. VehiclePicker shows a
 * three-column browser over the view model's catalog: makes, then models, then a year strip with
 * variants. Once a variant id resolves, it swaps itself for ConfirmVehicle; when the user opts out
 * of the catalog, it shows UnknownVariantForm instead. Whenever an upstream selection changes, the
 * downstream selections are cleared so the columns stay consistent. PickRow is the shared
 * selectable row, and the year helpers derive the production spans shown beside models and in the
 * year strip. Both forms end by building a Vehicle and passing it to addVehicle.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.BorderStroke
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import app.veltanor.car.R
import app.veltanor.car.core.Bidi
import app.veltanor.car.core.HomeLogic
import app.veltanor.car.core.LogIds
import app.veltanor.car.core.SearchText
import app.veltanor.car.core.UnknownVariant
import app.veltanor.car.core.Variant
import app.veltanor.car.core.VariantSnapshot
import app.veltanor.car.core.Vehicle
import app.veltanor.car.core.pick
import java.time.Year

/** Years a variant is produced in — an open-ended span runs to the current year. */
private fun Variant.years(): List<Int> {
    // Without a start year the variant contributes no years, so whenever a year chip is selected
    // the year filter in the picker drops it.
    val yf = yearFrom ?: return emptyList()
    // An open end is treated as running to the current calendar year, read from the system clock
    // on each call.
    val yt = yearTo ?: Year.now().value
    // maxOf keeps the range non-empty when the end precedes the start: from 2021 to 2019 gives
    // [2021], while 2019 to 2021 gives [2019, 2020, 2021].
    return (yf..maxOf(yf, yt)).toList()
}

/**
 * The production span of a set of variants: closed `2019–2023`, open upper
 * `2019–…` when the span has no end or ends after the current year, a single
 * year `2019` when start and end coincide. `null` when no variant has a
 * start year.
 */
internal fun madeIn(vs: List<Variant>): String? {
    // The span starts at the earliest start year over all variants; variants without one are
    // ignored, and if none has one the result is null.
    val from = vs.mapNotNull { it.yearFrom }.minOrNull() ?: return null
    // The end is the latest end year; a dated variant with no end year is still made, so it
    // opens the span, as the year strip counts it up to this year.
    val to = if (vs.any { it.yearFrom != null && it.yearTo == null }) null else vs.mapNotNull { it.yearTo }.maxOrNull()
    val range = when {
        // With the current year 2025, variants spanning 2019 to 2030 render as "2019–…".
        to == null || to > Year.now().value -> "–…"  // still in production
        // From 2019 to 2019 yields just "2019", with no dash.
        to == from -> ""                              // one calendar year
        else -> "–${Fmt.year(to)}"
    }
    // The year text is wrapped with Bidi.ltr, the same wrapping used for raw market codes further
    // down.
    return Bidi.ltr("${Fmt.year(from)}$range")
}

/**
 * Draws one selectable card row, shared by every picker column. Modifier order matters: clip
 * precedes background and clickable so the fill and the touch ripple follow the rounded shape, and
 * padding comes last so the padded area stays inside the click target and borders. In
 * high-contrast mode a second 2dp border in the text colour is drawn over the state border. The
 * row is exposed to accessibility with the radio-button role.
 */
@Composable
internal fun PickRow(
    title: String,
    subtitle: String?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val p = LocalPalette.current
    val shape = boxShape(20.dp)
    Column(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(if (selected) p.raised else p.card)
            .border(
                BorderStroke(if (selected) 2.dp else 1.dp,
                    if (selected) p.action else p.hair.copy(alpha = 0.6f)),
                shape,
            )
            .then(
                if (p.highContrast)
                    Modifier.border(BorderStroke(2.dp, p.text), shape)
                else Modifier
            )
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Selected rows sit on the raised surface, so their text switches to onAccentSurface; the
        // subtitle reuses that colour at 78% alpha.
        val fg = if (selected) p.onAccentSurface else p.text
        Text(title, color = fg, style = Type.section, maxLines = 1,
            overflow = TextOverflow.Ellipsis)
        // A null or blank subtitle renders nothing. The title is cut to one line with an ellipsis,
        // while the subtitle may wrap.
        if (!subtitle.isNullOrBlank()) {
            Text(subtitle, color = fg.copy(alpha = 0.78f), style = Type.small)
        }
    }
}

/** Vehicle picker: make → model → year → variant, then confirm & add. */
@Composable
fun VehiclePicker(vm: AppViewModel, onBack: () -> Unit) {
    // A null catalog means none is loaded yet; that case is handled below with a refresh prompt.
    val cat = vm.catalog
    val lang = vm.language

    // Every level of the selection is saveable and null or empty when nothing is chosen, so the
    // picker restores its place after recreation.
    var search by rememberSaveable { mutableStateOf("") }
    var makeId by rememberSaveable { mutableStateOf<String?>(null) }
    var modelId by rememberSaveable { mutableStateOf<String?>(null) }
    var year by rememberSaveable { mutableStateOf<Int?>(null) }
    var variantId by rememberSaveable { mutableStateOf<String?>(null) }
    var unknown by rememberSaveable { mutableStateOf(false) }

    // The variant is looked up on every recomposition. As soon as it resolves, the confirm screen
    // replaces the browser.
    val selVariant = cat?.variant(variantId)
    // The unknown-variant form wins over a selected variant. Its back action only clears the flag,
    // so make, model and year are still selected on return.
    if (unknown) {
        UnknownVariantForm(vm) { unknown = false }
        return
    }
    if (selVariant != null) {
        // Back from confirmation clears only variantId, returning to the browser with its
        // selections intact. The chosen year is passed so the summary shows it instead of the
        // variant's whole span.
        ConfirmVehicle(vm, selVariant, year) { variantId = null }
        return
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OdoButton(stringResource(R.string.action_back), onBack, Modifier, false)
            Text(stringResource(R.string.picker_title), style = Type.title,
                modifier = Modifier.weight(1f))
            OdoButton(stringResource(R.string.picker_unknown_variant), { unknown = true },
                Modifier, false)
        }

        // With no catalog or no makes, only a refresh button is offered, disabled while a sync
        // runs. The return exits VehiclePicker before the search field and columns are built.
        if (cat == null || cat.makes.isEmpty()) {
            Text(stringResource(R.string.picker_no_catalog), style = Type.body)
            OdoButton(stringResource(R.string.action_refresh), { vm.sync() },
                enabled = !vm.syncing)
            return
        }

        // A non-blank query drops make, model and year, because search hits span makes.
        OdoField(search, {
            search = it
            if (it.isNotBlank()) { makeId = null; modelId = null; year = null }
        }, stringResource(R.string.picker_search_hint))

        val searching = search.isNotBlank()
        // While searching, models come from the catalog's search index capped at 60 hits.
        // Otherwise they are the selected make's models, or none when no make is chosen.
        val models = if (searching) cat.index.search(search, 60)
            else makeId?.let { cat.modelsOf(it) } ?: emptyList()
        // While searching, a make is kept if its name matches the query or it owns at least one
        // model hit. Otherwise, makes flagged near come first in catalog order, followed by the
        // rest sorted by normalized localized name, falling back to the id.
        val makes = remember(search, cat, lang) {
            if (searching) {
                cat.makes.filter { SearchText.makeMatches(search, it) ||
                    models.any { h -> h.makeId == it.id } }
            } else cat.makes.filter { it.near } +
                cat.makes.filter { !it.near }.sortedBy { SearchText.normalize(it.names.pick(lang)?.text ?: it.id) }
        }
        val carModel = cat.model(modelId)
        val variants = cat.variantsOf(modelId)
        // The union of every variant's years, deduplicated, newest first: spans 2018–2020 and
        // 2020–2022 give 2022, 2021, 2020, 2019, 2018.
        val yearsList = variants.flatMap { it.years() }.distinct().sortedDescending()

        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top) {
            // makes column ──────────────────────────────────────────────────
            Column(Modifier.weight(0.8f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Muted(stringResource(R.string.picker_makes))
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(makes, key = { it.id }) { mk ->
                        PickRow(mk.names.pick(lang)?.text ?: mk.id,
                            null, mk.id == makeId) {
                            // Choosing a make clears model, year and the query, leaving search
                            // mode so the models column lists that make's models.
                            makeId = mk.id; modelId = null; year = null; search = ""
                        }
                    }
                }
            }
            // models column ─────────────────────────────────────────────────
            Column(Modifier.weight(1f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Muted(stringResource(R.string.picker_models))
                // The empty-list hint depends on mode: no results while searching, otherwise a
                // prompt to pick a make.
                if (models.isEmpty()) Muted(
                    stringResource(if (searching) R.string.picker_no_results
                        else R.string.picker_select_make), style = Type.body)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each row's subtitle is the model's production span from its variants. A
                    // click also sets makeId, since a search hit may belong to another make, and
                    // clears year because years belong to the previous model. The query is left
                    // untouched, so the list stays in search mode.
                    items(models, key = { it.id }) { mdl ->
                        PickRow(
                            // search hits span makes, so the make is prefixed
                            if (searching) "${cat.make(mdl.makeId)?.names?.pick(lang)?.text
                                ?: mdl.makeId} ${mdl.names.pick(lang)?.text ?: mdl.id}"
                            else mdl.names.pick(lang)?.text ?: mdl.id,
                            madeIn(cat.variantsOf(mdl.id)),
                            mdl.id == modelId,
                        ) { makeId = mdl.makeId; modelId = mdl.id; year = null }
                    }
                }
            }
            // variants column ───────────────────────────────────────────────
            Column(Modifier.weight(1.3f).fillMaxHeight(),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Muted(stringResource(R.string.picker_year) + " · " +
                    stringResource(R.string.picker_variants))
                // Until a model is chosen, this column shows only a prompt.
                if (carModel == null) Muted(
                    stringResource(R.string.picker_select_model), style = Type.body)
                else {
                    carModel.description.pick(lang)?.text?.let { Muted(it) }
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Tapping the selected chip clears the year, showing all variants; tapping
                        // another chip selects that year.
                        items(yearsList) { y ->
                            val sel = y == year
                            val shape = RoundedCornerShape(14.dp)
                            Box(
                                Modifier.clip(shape)
                                    .background(if (sel) MaterialTheme.colorScheme.primary
                                        else MaterialTheme.colorScheme.surface)
                                    .clickable { year = if (sel) null else y }
                                    .padding(horizontal = 14.dp, vertical = 10.dp),
                            ) { Text(Fmt.year(y), style = Type.section) }
                        }
                    }
                    // With no year chosen every variant is listed; otherwise only variants whose
                    // production years include it.
                    val byYear = variants.filter { year == null || year in it.years() }
                    // group by English trim label; groups are ordered by their
                    // earliest start year, newest first
                    val labelOf = remember {
                        { v: Variant -> (v.trim["en"] ?: "").substringBefore(" · ") }
                    }
                    // Variants are grouped by the English trim text before " · ", with a missing
                    // English trim counted as "". For example, "GL · 1.6" and "GL · 2.0" share the
                    // group "GL".
                    val groups = byYear.groupBy { labelOf(it) }
                    // Each group's start is its earliest yearFrom, with a missing year counted as
                    // 0.
                    val starts = groups.mapValues { (_, vs) ->
                        vs.minOf { it.yearFrom ?: 0 }
                    }
                    // The sort is stable, so variants keep catalog order within a group, and
                    // groups with equal starts keep their catalog order relative to each other.
                    // With GL starting 2015 and Sport starting 2019, all Sport variants come
                    // first.
                    val sortedVariants = byYear.sortedByDescending { starts[labelOf(it)] ?: 0 }
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Tapping a row sets variantId, which switches VehiclePicker to
                        // ConfirmVehicle on the next recomposition.
                        items(sortedVariants, key = { it.id }) { v ->
                            VariantRow(vm, v) { variantId = v.id }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Returns null without a start year. It returns the localized range when an end exists and differs
 * from the start; otherwise it returns the start year alone, which is also what open-ended
 * variants show.
 */
@Composable
private fun variantYears(v: Variant): String? {
    val yf = v.yearFrom ?: return null
    val yt = v.yearTo
    return if (yt != null && yt != yf)
        stringResource(R.string.picker_years_range, Fmt.year(yf), Fmt.year(yt))
    else Fmt.year(yf)
}

/** Localized market name; falls back to the raw market code, forced LTR. */
@Composable
private fun marketName(model: AppViewModel, v: Variant): String? =
    model.catalog?.market(v.market)?.names?.pick(model.language)?.text
        ?: v.market?.let { Bidi.ltr(it) }

/**
 * The title joins trim and year span with " · ", falling back to the LTR-wrapped id when both are
 * missing. The subtitle joins the powertrain label with the market line. The row is never drawn
 * selected, because a click leaves the browser for confirmation.
 */
@Composable
internal fun VariantRow(model: AppViewModel, v: Variant, onClick: () -> Unit) {
    val trim = v.trim.pick(model.language)?.text
    val market = marketName(model, v)
    val title = listOfNotNull(trim, variantYears(v)).joinToString(" · ")
        .ifBlank { Bidi.ltr(v.id) }
    val sub = listOfNotNull(
        powertrainLabel(v.powertrain),
        market?.let { stringResource(R.string.picker_market_label, it) },
    ).joinToString(" · ")
    PickRow(title, sub, false, onClick)
}

/**
 * Shows a summary card beside a data-entry card. The make is resolved through the model's makeId,
 * and any missing name is simply left out of the summary. The entry fields are saveable, so typed
 * values survive recreation.
 */
@Composable
private fun ConfirmVehicle(
    model: AppViewModel,
    v: Variant,
    year: Int?,
    onBack: () -> Unit,
) {
    val lang = model.language
    val cat = model.catalog
    val carModel = cat?.model(v.modelId)
    val make = cat?.make(carModel?.makeId)

    var nickname by rememberSaveable { mutableStateOf("") }
    var odometer by rememberSaveable { mutableStateOf("") }
    var vin by rememberSaveable { mutableStateOf("") }
    val hideKeyboard = rememberHideKeyboard()

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OdoButton(stringResource(R.string.action_back), onBack, Modifier, false)
            Text(stringResource(R.string.picker_confirm_title), style = Type.title)
        }
        Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // summary ───────────────────────────────────────────────────────
            OdoCard(Modifier.weight(1f).fillMaxHeight()) {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AssetImage(model.assetFile(carModel?.imageAssetId),
                        stringResource(R.string.cd_vehicle_image),
                        Modifier.fillMaxWidth().height(180.dp))
                    // Make and model names are joined with a space; a missing one is dropped
                    // rather than printed.
                    Text(listOfNotNull(make?.names?.pick(lang)?.text,
                        carModel?.names?.pick(lang)?.text).joinToString(" "),
                        style = Type.title)
                    // The year picked in the browser, when set, replaces the variant's span.
                    Text(listOfNotNull(v.trim.pick(lang)?.text,
                        year?.let { Fmt.year(it) } ?: variantYears(v))
                        .joinToString(" · "), style = Type.section)
                    Text(powertrainLabel(v.powertrain), style = Type.body)
                    marketName(model, v)?.let {
                        Text(stringResource(R.string.picker_market_label, it), style = Type.body)
                    }
                    // The usage country shown here is a fixed resource, matching the fixed
                    // usageCountry stored below.
                    Text(stringResource(R.string.picker_usage_label,
                        stringResource(R.string.country_iq)), style = Type.body)
                }
            }
            // data entry ────────────────────────────────────────────────────
            OdoCard(Modifier.weight(1.2f).fillMaxHeight()) {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OdoField(nickname, { nickname = it },
                        stringResource(R.string.field_nickname))
                    OdometerField(model, odometer, { odometer = it },
                        stringResource(R.string.field_odometer_km), null)
                    // Each keystroke is uppercased, stripped of everything but letters and digits,
                    // and capped at 17 characters, so "wvw zz1" becomes "WVWZZ1".
                    OdoField(vin, { vin = it.uppercase().filter(Char::isLetterOrDigit).take(17) },
                        stringResource(R.string.field_vin_optional), ltr = true, capitalizeAll = true)
                    Muted(stringResource(R.string.vin_note))
                    OdoButton(stringResource(R.string.picker_add_vehicle), {
                        // The keyboard is hidden before the vehicle is handed to the view model.
                        hideKeyboard()
                        // A fresh random id is drawn on every tap. Nickname is trimmed and
                        // becomes null when blank, and VIN becomes null when empty. Odometer text
                        // that does not parse as a number is stored as null. The snapshot is
                        // captured from the current catalog for this variant id.
                        val km = odometer.toDoubleOrNull()
                        model.addVehicle(Vehicle(
                            id = LogIds.random(),
                            variantId = v.id,
                            unknownVariant = null,
                            nickname = nickname.trim().ifBlank { null },
                            vin = vin.ifBlank { null },
                            odometerKm = km,
                            odometerUpdatedAt = km?.let { HomeLogic.nowIso() },
                            usageCountry = "IQ",
                            createdAt = null, updatedAt = null, provider = null,
                            variantSnapshot = VariantSnapshot.of(model.catalog, v.id),
                        ))
                    }, Modifier.fillMaxWidth())
                }
            }
        }
    }
}

/**
 * Collects free-text make, model and year for a vehicle missing from the catalog. It stores them
 * under unknown with a null variantId, and this form has no odometer field.
 */
@Composable
private fun UnknownVariantForm(model: AppViewModel, onBack: () -> Unit) {
    var make by rememberSaveable { mutableStateOf("") }
    var name by rememberSaveable { mutableStateOf("") }
    var year by rememberSaveable { mutableStateOf("") }
    var nickname by rememberSaveable { mutableStateOf("") }
    var vin by rememberSaveable { mutableStateOf("") }
    val hideKeyboard = rememberHideKeyboard()

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            OdoButton(stringResource(R.string.action_back), onBack, Modifier, false)
            Text(stringResource(R.string.picker_unknown_variant), style = Type.title)
        }
        OdoCard(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Muted(stringResource(R.string.picker_unknown_body), style = Type.body)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top) {
                    OdoField(make, { make = it }, stringResource(R.string.field_make),
                        Modifier.weight(1f))
                    OdoField(name, { name = it }, stringResource(R.string.field_model),
                        Modifier.weight(1f))
                    // Only digits are accepted, at most four, so the field holds a plain year or
                    // stays empty.
                    OdoField(year, { year = it.filter(Char::isDigit).take(4) },
                        stringResource(R.string.field_year), Modifier.weight(0.6f),
                        ltr = true, keyboardType = KeyboardType.Number)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top) {
                    OdoField(nickname, { nickname = it }, stringResource(R.string.field_nickname),
                        Modifier.weight(1f))
                    OdoField(vin, { vin = it.uppercase().filter(Char::isLetterOrDigit).take(17) },
                        stringResource(R.string.field_vin_optional), Modifier.weight(1f),
                        ltr = true, capitalizeAll = true)
                }
                Text(stringResource(R.string.picker_usage_label,
                    stringResource(R.string.country_iq)), style = Type.body)
                OdoButton(stringResource(R.string.picker_add_vehicle), {
                    hideKeyboard()
                    // Blank make and model become null, and an empty year also becomes null
                    // through toIntOrNull.
                    model.addVehicle(Vehicle(
                        id = LogIds.random(),
                        variantId = null,
                        unknownVariant = UnknownVariant(
                            makeText = make.trim().ifBlank { null },
                            modelText = name.trim().ifBlank { null },
                            year = year.toIntOrNull(),
                        ),
                        nickname = nickname.trim().ifBlank { null },
                        vin = vin.ifBlank { null },
                        odometerKm = null,
                        odometerUpdatedAt = null,
                        usageCountry = "IQ",
                        createdAt = null, updatedAt = null, provider = null,
                    ))
                }, Modifier.fillMaxWidth())
            }
        }
    }
}
