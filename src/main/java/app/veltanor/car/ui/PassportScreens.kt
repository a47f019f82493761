/*
 * Compose screens for one car's passport: service records (list, detail with duplicate decision
 * and corrections, add form), the history log (list, detail, add), reminders with the watch list,
 * and the battery. Every screen reads its data from AppViewModel properties and changes it only
 * through model calls such as saveRecord, deleteRecord, resolveDuplicate, addLogNote and
 * deleteLog. Navigation goes through model.setOverlay: rows pass only an id, and setOverlay(null)
 * goes back. Detail screens look the id up again in the model's current list and show an empty
 * state when no entry has it. Deleting takes two steps: a local flag first shows a ConfirmCard in
 * place.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import app.veltanor.car.R
import app.veltanor.car.core.Battery
import app.veltanor.car.core.Bidi
import app.veltanor.car.core.Correction
import app.veltanor.car.core.Explanation
import app.veltanor.car.core.LogEntry
import app.veltanor.car.core.LogIds
import app.veltanor.car.core.Reminder
import app.veltanor.car.core.ReminderLogic
import app.veltanor.car.core.ReminderTone
import app.veltanor.car.core.SERVICE_CATEGORIES
import app.veltanor.car.core.ServiceRecord

import java.time.LocalDate
import kotlin.math.abs

// Plain placeholder icons, one solid shape each: a cross for service records, bars for the log,
// a plus to add.
private const val RECORDS_ICON = "M9 2H15V9H22V15H15V22H9V15H2V9H9Z"
private const val LOG_ICON = "M4 4H20V8H4ZM4 10H20V14H4ZM4 16H20V20H4Z"
private const val BATTERY_ICON = "M7 4H17V22H7Z"

/** The record form's date text as a day: ISO like 2025-01-31, spaces around it ignored; null
 *  when it is not a real date. */
internal fun recordDay(text: String): LocalDate? = runCatching { LocalDate.parse(text.trim()) }.getOrNull()

// ----- Service records (Tab.MAINTENANCE) -----------------------------------------------------

/** The active car's service records, newest first (as Repo sorts them), and the way to add one. */
@Composable
fun MaintenanceScreen(model: AppViewModel) {
    // Read once, so the item count, the keys and the row content all index the same list during
    // this composition.
    val records = model.records
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the title take the free width, which pushes the add button to the
            // row's end.
            Text(stringResource(R.string.records_title), style = Type.title, modifier = Modifier.weight(1f))
            // A record belongs to a car, so there is nothing to add to without one.
            OdoButton(
                stringResource(R.string.home_add_maintenance),
                { model.setOverlay(Overlay.AddRecord) },
                enabled = model.activeVehicle != null,
            )
        }
        // An empty list shows the placeholder icon and text instead of an empty scrolling column.
        if (records.isEmpty()) {
            EmptyState(RECORDS_ICON, stringResource(R.string.records_empty))
        } else {
            // The row builder is made once from the same records list that feeds the key and
            // content-type builders, so index i names the same record in all three.
            val content = MaintenanceItemContent(records, model)
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Items are keyed by record id, so scroll position and item state follow a record
                // when the list changes. LazyColumn rejects duplicate keys, so ids must be unique
                // within the list.
                items(
                    records.size,
                    key = MaintenanceKeyAt({ (it as ServiceRecord).id }, records),
                    contentType = MaintenanceContentTypeAt(MaintenanceNullKey, records),
                ) { i -> content(this, i) }
            }
        }
    }
}

/** One record in the list: what, when, at what odometer and cost; tap for its detail. */
@Composable
fun RecordRow(vm: AppViewModel, r: ServiceRecord) {
    // Only the id travels; the detail screen finds the record again, so it always shows the
    // model's current copy.
    OdoCard(Modifier.fillMaxWidth(), onClick = { vm.setOverlay(Overlay.RecordDetail(r.id)) }) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null or blank title falls back to the category's label; for example, a title of
            // only spaces shows the category instead.
            Text(
                r.title?.takeIf { it.isNotBlank() } ?: categoryLabel(r.category),
                style = Type.section, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // When Fmt.money gives null, no price text is added and the title keeps the whole row.
            Fmt.money(r.totalAmount, r.currency)?.let { Text(it, style = Type.section) }
        }
        // listOfNotNull drops missing parts before joining, so no separator dangles. With only a
        // date and a workshop, the line reads "date · workshop". A blank workshop name counts as
        // missing.
        Muted(
            listOfNotNull(
                Fmt.date(r.performedOn),
                r.odometerKm?.let { stringResource(R.string.reading_odometer, Fmt.number(it)) },
                r.workshopName?.takeIf { it.isNotBlank() }?.let { stringResource(R.string.record_workshop_value, it) },
            ).joinToString(" · "),
            style = Type.body,
        )
        RecordBadges(r)
    }
}

/** The record's marks: a duplicate waiting for a decision, not synced, corrected, simulated. */
@Composable
private fun RecordBadges(r: ServiceRecord) {
    // Leaves early when no mark applies, so no empty row is laid out inside the card.
    if (!r.needsDecision && !r.pending && r.corrections.isEmpty() && !r.simulated) return
    val p = LocalPalette.current
    RowSpaced {
        if (r.needsDecision) {
            // The duplicate badge uses the "check_soon" severity colours, the same as
            // DuplicateCard, picked for the palette's night mode.
            val (bg, fg) = severityColors("check_soon", p.night)
            Badge(stringResource(R.string.record_duplicate_badge), bg, fg)
        }
        // Marks appear in a fixed order: duplicate, pending sync, corrected, simulated.
        if (r.pending) ToneBadge(stringResource(R.string.log_pending))
        if (r.corrections.isNotEmpty()) ToneBadge(stringResource(R.string.record_corrected))
        if (r.simulated) SimBadge()
    }
}

/** A record's detail: its fields and items; the duplicate decision; who entered or confirmed it;
 *  the corrections made after it was saved; delete. */
@Composable
fun RecordDetailScreen(model: AppViewModel, recordId: String) {
    // Null when no loaded record has this id, for example once it is gone from the list. The
    // screen then shows the empty state.
    val r = model.records.firstOrNull { it.id == recordId }
    // Plain remember rather than rememberSaveable, so an open delete question is dropped when the
    // activity is recreated.
    var confirmDelete by remember { mutableStateOf(false) }
    // The title falls back from the record's non-blank title to its category label, and to the
    // generic records title when there is no record.
    OverlayScaffold(
        title = r?.let { it.title?.takeIf { t -> t.isNotBlank() } ?: categoryLabel(it.category) }
            ?: stringResource(R.string.records_title),
        onBack = { model.setOverlay(null) },
        actions = {
            if (r != null) OdoButton(stringResource(R.string.action_delete), { confirmDelete = true }, primary = false)
        },
    ) {
        if (r == null) {
            EmptyState(RECORDS_ICON, stringResource(R.string.records_empty))
            // Ends the scaffold content here, so nothing below runs without a record; after this
            // point r is smart-cast to non-null.
            return@OverlayScaffold
        }
        // The question is shown in place above the detail. Confirm clears the flag before calling
        // deleteRecord, and cancel only clears it.
        if (confirmDelete) {
            ConfirmCard(
                stringResource(R.string.record_delete_confirm),
                onConfirm = { confirmDelete = false; model.deleteRecord(r.id) },
                onDismiss = { confirmDelete = false },
            )
        }
        // One vertical scroll on the row moves both columns together, and equal weights split the
        // width in half.
        Row(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            OdoCard(Modifier.weight(1f)) {
                LabeledSection(stringResource(R.string.record_field_category), categoryLabel(r.category))
                LabeledSection(stringResource(R.string.record_field_date), Fmt.date(r.performedOn))
                LabeledSection(
                    stringResource(R.string.record_field_odometer),
                    r.odometerKm?.let { stringResource(R.string.reading_odometer, Fmt.number(it)) },
                )
                LabeledSection(stringResource(R.string.record_field_total), Fmt.money(r.totalAmount, r.currency))
                LabeledSection(stringResource(R.string.record_field_workshop), r.workshopName)
                r.notes?.takeIf { it.isNotBlank() }?.let { Text(it, style = Type.body) }
                // The items heading is shown only when the record has at least one line item.
                if (r.items.isNotEmpty()) {
                    Muted(stringResource(R.string.record_items))
                    // Each item reads its name or else its kind, then "× quantity" with up to two
                    // decimals wrapped left-to-right so the sign stays before the number in
                    // right-to-left text, then its amount in the record's currency.
                    r.items.forEach { item ->
                        Text(
                            listOfNotNull(
                                item.name ?: item.kind,
                                item.quantity?.let { Bidi.ltr("× " + Fmt.number(it, 2)) },
                                Fmt.money(item.amount, r.currency),
                            ).joinToString(" · "),
                            style = Type.body,
                        )
                    }
                }
                // The same marks as in the list row are repeated under the fields.
                RecordBadges(r)
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // The decision card shows only while the server still flags this record as a
                // possible duplicate.
                if (r.needsDecision) DuplicateCard(model, r)
                OdoCard(Modifier.fillMaxWidth()) {
                    // A workshop-confirmed record shows the workshop heading and its confirmation
                    // time. If Fmt.dateTime cannot format that time, the raw text is shown. Every
                    // other record is labelled as the owner's.
                    if (r.isWorkshopConfirmed) {
                        Text(stringResource(R.string.record_workshop), style = Type.section)
                        r.workshopConfirmedAt?.let { Muted(Fmt.dateTime(it) ?: it, style = Type.body) }
                    } else {
                        Text(stringResource(R.string.record_owner), style = Type.section)
                    }
                }
                // The corrections card shows only when at least one correction exists; each one is
                // listed through CorrectionLines.
                if (r.corrections.isNotEmpty()) {
                    OdoCard(Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.record_corrected), style = Type.section)
                        Muted(stringResource(R.string.record_corrected_detail), style = Type.body)
                        r.corrections.forEach { CorrectionLines(it) }
                    }
                }
            }
        }
    }
}

/** The server found a record of the same category on the same day: show it, keep both or discard
 *  this one. */
@Composable
private fun DuplicateCard(model: AppViewModel, r: ServiceRecord) {
    val p = LocalPalette.current
    // The same severity colours as the duplicate badge in RecordBadges.
    val (bg, fg) = severityColors("check_soon", p.night)
    OdoCard(Modifier.fillMaxWidth()) {
        Badge(stringResource(R.string.record_duplicate_badge), bg, fg)
        Text(stringResource(R.string.record_duplicate_title), style = Type.section)
        // The other records are matched by id against duplicateOf. Ids that are not in the loaded
        // list are skipped, so the card can show its title with no lines under it.
        model.records.filter { it.id in r.duplicateOf }.forEach { other ->
            Muted(
                listOfNotNull(
                    categoryLabel(other.category), Fmt.date(other.performedOn),
                    Fmt.money(other.totalAmount, other.currency),
                ).joinToString(" · "),
                style = Type.body,
            )
        }
        RowSpaced {
            // resolveDuplicate's flag picks the outcome: true keeps both records, false discards
            // this one.
            OdoButton(stringResource(R.string.record_duplicate_keep), { model.resolveDuplicate(r.id, true) })
            OdoButton(stringResource(R.string.record_duplicate_discard), { model.resolveDuplicate(r.id, false) }, primary = false)
        }
    }
}

/** One correction: when and by whom, then each changed field as "old → new". */
@Composable
private fun CorrectionLines(c: Correction) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The header joins the time and the author. An unknown `by` value is dropped, leaving only
        // the time, and with neither present the line is empty.
        Muted(
            listOfNotNull(
                Fmt.dateTime(c.at),
                when (c.by) {
                    "owner" -> stringResource(R.string.record_owner)
                    "workshop" -> stringResource(R.string.record_workshop)
                    else -> null
                },
            ).joinToString(" · "),
        )
        // Each change pairs a field key with its old and new values. Known keys get localized
        // field labels; any other key is shown raw, wrapped left-to-right.
        c.changes.forEach { (key, change) ->
            val label = when (key) {
                "performedOn" -> stringResource(R.string.record_field_date)
                "odometerKm" -> stringResource(R.string.record_field_odometer)
                "category" -> stringResource(R.string.record_field_category)
                "title" -> stringResource(R.string.log_field_title)
                "notes" -> stringResource(R.string.log_field_details)
                "workshopName" -> stringResource(R.string.record_field_workshop)
                "totalAmount" -> stringResource(R.string.record_field_total)
                "currency" -> stringResource(R.string.record_field_currency)
                else -> Bidi.ltr(key)
            }
            // Values are formatted by field: null shows "—", a category goes through
            // categoryLabel, and a date goes through Fmt.date, falling back to the raw text. For
            // example, a category change from null to a known key reads "Category: — → its label".
            val shown: @Composable (String?) -> String = { v ->
                when {
                    v == null -> "—"
                    key == "category" -> categoryLabel(v)
                    key == "performedOn" -> Fmt.date(v) ?: v
                    else -> Bidi.ltr(v)
                }
            }
            // Old value first, new value after the arrow.
            Text("$label: ${shown(change.first)} → ${shown(change.second)}", style = Type.body)
        }
    }
}

/** A question with delete and cancel, shown in place before anything is deleted. */
@Composable
private fun ConfirmCard(text: String, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // A question card with delete as the primary action and cancel as the secondary one.
    OdoCard(Modifier.fillMaxWidth()) {
        Text(text, style = Type.section)
        RowSpaced {
            OdoButton(stringResource(R.string.action_delete), onConfirm)
            OdoButton(stringResource(R.string.action_cancel), onDismiss, primary = false)
        }
    }
}

/** New service record for the active car: category chips, date, odometer, total and currency,
 *  workshop. Saving goes to the records list and syncs. */
@Composable
fun AddRecordScreen(model: AppViewModel) {
    // Read once, so the form and the saved record use the same car.
    val vehicle = model.activeVehicle
    // Kept as a MutableState object rather than a delegate, so AddRecordItemContent can both read
    // and set it. first() requires SERVICE_CATEGORIES to be non-empty.
    val category = rememberSaveable { mutableStateOf(SERVICE_CATEGORIES.first()) }
    // Every field uses rememberSaveable, so typed text survives recreation. The date starts as
    // today's ISO text.
    var date by rememberSaveable { mutableStateOf(LocalDate.now().toString()) }
    var odometer by rememberSaveable { mutableStateOf("") }
    var total by rememberSaveable { mutableStateOf("") }
    // Currency starts as IQD; the chips below switch between IQD and USD.
    var currency by rememberSaveable { mutableStateOf("IQD") }
    var workshop by rememberSaveable { mutableStateOf("") }
    // Derived again on every recomposition, so the hint and the save button follow each keystroke.
    val day = recordDay(date)
    // Trimmed, parsed, and negatives rejected: "12.5" gives 12.5, while "-3", "abc" and "" all
    // give null. NaN also gives null, because NaN >= 0.0 is false.
    val totalValue = total.trim().toDoubleOrNull()?.takeIf { it >= 0.0 }
    OverlayScaffold(stringResource(R.string.home_add_maintenance), onBack = { model.setOverlay(null) }) {
        // Without an active car there is nothing to attach a record to, so only the no-vehicle
        // state is shown.
        if (vehicle == null) {
            EmptyState(RECORDS_ICON, stringResource(R.string.home_no_vehicle))
            return@OverlayScaffold
        }
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // The left column holds the category chips in their own scrolling list.
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Muted(stringResource(R.string.record_field_category))
                val categories = SERVICE_CATEGORIES
                // Chips are keyed by the category string itself, so the category strings must be
                // distinct.
                val chip = AddRecordItemContent(categories, category)
                LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(
                        categories.size,
                        key = AddRecordKeyAt({ it as String }, categories),
                        contentType = AddRecordContentTypeAt(AddRecordNullKey, categories),
                    ) { i -> chip(this, i) }
                }
            }
            // The wider right column scrolls on its own, apart from the chip list.
            Column(
                Modifier.weight(1.4f).fillMaxHeight().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Dates are typed as ISO text, so the field takes any keyboard (a number pad has no "-").
                OdoField(date, { date = it }, stringResource(R.string.record_field_date), ltr = true)
                // Shown while the date text does not parse, with today's date as a sample of the
                // expected form.
                if (day == null) {
                    Muted(stringResource(R.string.record_date_invalid, Bidi.ltr(LocalDate.now().toString())), style = Type.body)
                }
                // The odometer stays optional text here; it is parsed only when saving.
                OdometerField(model, odometer, { odometer = it }, stringResource(R.string.record_field_odometer), vehicle.id, optional = true)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    OdoField(total, { total = it }, stringResource(R.string.record_field_total), Modifier.weight(1f), true, KeyboardType.Decimal)
                    Muted(stringResource(R.string.record_field_currency))
                    // The currency chips sit beside the total; the chosen currency is stored only
                    // when a total is given.
                    Chip(Bidi.ltr("IQD"), currency == "IQD", { currency = "IQD" })
                    Chip(Bidi.ltr("USD"), currency == "USD", { currency = "USD" })
                }
                // An empty workshop is saved as null.
                OdoField(workshop, { workshop = it }, stringResource(R.string.record_field_workshop))
                // The saved record has a new random id. Its date is `day`, which is non-null
                // because the button needs a valid date. The odometer and workshop are trimmed,
                // and blank or non-numeric text becomes null. Items, corrections and every
                // server-side field start empty or null. A total of "" saves a record with no
                // price and no currency, while "abc" keeps the button disabled.
                OdoButton(
                    stringResource(R.string.action_save),
                    onClick = {
                        model.saveRecord(ServiceRecord(
                            id = LogIds.random(), vehicleId = vehicle.id, performedOn = day.toString(),
                            odometerKm = odometer.trim().toDoubleOrNull(), category = category.value,
                            title = null, notes = null, workshopName = workshop.trim().takeIf { it.isNotEmpty() },
                            totalAmount = totalValue, currency = currency.takeIf { totalValue != null },
                            items = emptyList(), attachmentId = null, confirmedBy = null, workshopConfirmedAt = null,
                            corrections = emptyList(), simulated = false, rev = null,
                            createdAt = null, updatedAt = null, deletedAt = null,
                        ))
                    },
                    modifier = Modifier.fillMaxWidth(),
                    // A typed total must be a number; an empty one saves a record without a price.
                    enabled = day != null && (total.isBlank() || totalValue != null),
                )
            }
        }
    }
}

// ----- Log (Tab.LOG) --------------------------------------------------------------------------

@Composable
private fun logTypeLabel(type: String): String = stringResource(when (type) {
    "code_explanation" -> R.string.log_type_code
    "maintenance" -> R.string.log_type_maintenance
    else -> R.string.log_type_note
})

/** The active car's history, newest first, with adding a note or a maintenance entry. */
@Composable
fun LogScreen(model: AppViewModel) {
    // Read once, so the count, the keys and the rows all use the same list.
    val log = model.log
    // Both add buttons need an active car, since an entry belongs to one.
    val canAdd = model.activeVehicle != null
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.log_title), style = Type.title)
                // The count line shows only for a non-empty log and uses the plural form for
                // log.size.
                if (log.isNotEmpty()) Muted(pluralStringResource(R.plurals.log_count, log.size, log.size))
            }
            // The type string passed here, "note" or "maintenance", is what AddLogScreen and
            // logTypeLabel branch on.
            OdoButton(stringResource(R.string.log_add_note), { model.setOverlay(Overlay.AddLog("note")) }, enabled = canAdd)
            OdoButton(
                stringResource(R.string.home_add_maintenance), { model.setOverlay(Overlay.AddLog("maintenance")) },
                primary = false, enabled = canAdd,
            )
        }
        if (log.isEmpty()) {
            EmptyState(LOG_ICON, stringResource(R.string.log_empty))
        } else {
            // Same pattern as the records list. Entries are keyed by id directly, because the list
            // is already typed.
            val content = LogScreenItem(log, model)
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                items(
                    log.size,
                    key = LogScreenKeyAt({ it.id }, log),
                    contentType = LogScreenContentTypeAt(LogScreenDefaultKey, log),
                ) { i -> content(this, i) }
            }
        }
    }
}

/** One history entry: its type, code, title and time; tap for its detail. */
@Composable
fun LogRow(vm: AppViewModel, e: LogEntry) {
    OdoCard(Modifier.fillMaxWidth(), onClick = { vm.setOverlay(Overlay.LogDetail(e.id)) }) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Any type other than code explanation or maintenance is labelled as a note.
            ToneBadge(logTypeLabel(e.type))
            e.code?.let { CodeText(it, style = Type.body) }
            // A missing title still takes the weighted space, which keeps the time at the row's
            // end.
            Text(
                e.title ?: "", style = Type.section, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The time the entry happened is preferred; the creation time is the fallback.
            Fmt.dateTime(e.occurredAt ?: e.createdAt)?.let { Muted(it) }
        }
        // The body is cut to two lines in the list; the detail screen shows all of it.
        e.body?.let { Muted(it, style = Type.body, maxLines = 2) }
        // The badge row is composed only when at least one badge applies.
        if (e.pending || e.simulated) RowSpaced {
            if (e.pending) ToneBadge(stringResource(R.string.log_pending))
            if (e.simulated) SimBadge()
        }
    }
}

/** An entry's detail: what was written, when and from where; for a code entry its explanation
 *  from the cached catalog; delete. */
@Composable
fun LogDetailScreen(model: AppViewModel, entryId: String) {
    // Null when no loaded entry has this id; the empty log state is shown then.
    val e = model.log.firstOrNull { it.id == entryId }
    var confirmDelete by remember { mutableStateOf(false) }
    OverlayScaffold(
        title = e?.let { it.title?.takeIf { t -> t.isNotBlank() } ?: logTypeLabel(it.type) } ?: stringResource(R.string.log_title),
        onBack = { model.setOverlay(null) },
        actions = {
            if (e != null) OdoButton(stringResource(R.string.action_delete), { confirmDelete = true }, primary = false)
        },
    ) {
        if (e == null) {
            EmptyState(LOG_ICON, stringResource(R.string.log_empty))
            return@OverlayScaffold
        }
        // Confirm clears the flag before calling deleteLog; cancel only clears it.
        if (confirmDelete) {
            ConfirmCard(
                stringResource(R.string.log_delete_confirm),
                onConfirm = { confirmDelete = false; model.deleteLog(e.id) },
                onDismiss = { confirmDelete = false },
            )
        }
        // Null when the model has no explanation for this entry. The right card is then left out,
        // and the single weighted card fills the row.
        val explanation = model.explanationForLog(e)
        Row(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            OdoCard(Modifier.weight(1f)) {
                RowSpaced {
                    ToneBadge(logTypeLabel(e.type))
                    if (e.pending) ToneBadge(stringResource(R.string.log_pending))
                    if (e.simulated) SimBadge()
                }
                e.code?.let { CodeText(it) }
                Fmt.dateTime(e.occurredAt ?: e.createdAt)?.let { Muted(it, style = Type.body) }
                LabeledSection(stringResource(R.string.log_field_details), e.body)
                // The origin is shown through originLabel when the entry has one.
                LabeledSection(stringResource(R.string.origin_label), e.origin?.let { originLabel(it) })
            }
            if (explanation != null) {
                OdoCard(Modifier.weight(1.3f)) { ExplanationBody(model, explanation) }
            }
        }
    }
}

/** A note or maintenance entry for the history: a title and optional details. */
@Composable
fun AddLogScreen(model: AppViewModel, type: String) {
    // Both fields use rememberSaveable, so typed text survives recreation.
    var title by rememberSaveable { mutableStateOf("") }
    var details by rememberSaveable { mutableStateOf("") }
    OverlayScaffold(
        stringResource(if (type == "maintenance") R.string.home_add_maintenance else R.string.log_add_note),
        onBack = { model.setOverlay(null) },
    ) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ToneBadge(logTypeLabel(type))
            OdoField(title, { title = it }, stringResource(R.string.log_field_title))
            // Unlike the title field, the details field passes imeDone = false.
            OdoField(details, { details = it }, stringResource(R.string.log_field_details), imeDone = false)
            // Saving needs a non-blank title and an active car; the title and details go to
            // addLogNote as typed.
            OdoButton(
                stringResource(R.string.action_save),
                { model.addLogNote(type, title, details) },
                Modifier.fillMaxWidth(),
                enabled = title.isNotBlank() && model.activeVehicle != null,
            )
        }
    }
}

// ----- Reminders and the watch list (Overlay.Reminders) -----------------------------------------

/** The server's reminders, most urgent first, with the plan they come from and the odometer they
 *  were counted from; beside them what to watch for (at most five, known first). */
@Composable
fun RemindersScreen(model: AppViewModel) {
    // A null reminders value means nothing has been loaded yet.
    val reminders = model.reminders
    val watch = model.watchFor
    OverlayScaffold(stringResource(R.string.reminders_title), onBack = { model.setOverlay(null) }) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
            // Two lazy columns side by side, each scrolling on its own.
            LazyColumn(
                Modifier.weight(1.3f).fillMaxHeight(),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Stops adding items, so the not-loaded text is the only thing in the left column.
                if (reminders == null) {
                    item(content = ComposableSingletonsPassportScreensKt.remindersNotLoadedLambda)
                    return@LazyColumn
                }
                // Without a plan the no-plan text is shown. With a plan, a source line joins the
                // plan title and date, and it appears only when at least one of them exists.
                if (!reminders.hasPlan) {
                    item(content = ComposableSingletonsPassportScreensKt.remindersNoPlanLambda)
                } else {
                    val source = listOfNotNull(reminders.planSourceTitle, Fmt.date(reminders.planDocumentDate))
                    if (source.isNotEmpty()) item { Muted(source.joinToString(" · "), style = Type.body) }
                }
                // The odometer card is always shown once reminders are loaded, with the reading or
                // an unknown notice, plus an update request when the server asks for one.
                item {
                    OdoCard(Modifier.fillMaxWidth()) {
                        Text(
                            reminders.odometerKm?.let {
                                stringResource(R.string.odometer_current) + ": " + stringResource(R.string.reading_odometer, Fmt.number(it))
                            } ?: stringResource(R.string.odometer_unknown),
                            style = Type.body,
                        )
                        if (reminders.needsOdometerUpdate) {
                            Text(stringResource(R.string.odometer_needs_update), style = Type.section)
                        }
                    }
                }
                // Ordering comes from ReminderLogic.sorted, not from the server's list order.
                val items = ReminderLogic.sorted(reminders.items)
                // Without a plan, an empty list adds nothing more.
                if (items.isEmpty()) {
                    // Without a plan the no-plan text above already says why there are none.
                    if (reminders.hasPlan) item(content = ComposableSingletonsPassportScreensKt.remindersNoneLambda)
                } else {
                    val content = RemindersReminderItemContent(items, model)
                    // Reminders are keyed by id, so a row keeps its place when the order changes.
                    items(
                        items.size,
                        key = RemindersKeyAt({ (it as Reminder).id }, items),
                        contentType = RemindersContentTypeAt(RemindersNullKey, items),
                    ) { i -> content(this, i) }
                }
            }
            LazyColumn(
                Modifier.weight(1f).fillMaxHeight(),
                contentPadding = PaddingValues(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The watch heading comes first, then the watch entries, keyed by id.
                item(content = ComposableSingletonsPassportScreensKt.watchLambda)
                val content = RemindersWatchItemContent(watch)
                items(
                    watch.size,
                    key = RemindersWatchKeyAt({ (it as app.veltanor.car.core.WatchFor).id }, watch),
                    contentType = RemindersWatchContentTypeAt(RemindersNullContentType, watch),
                ) { i -> content(this, i) }
            }
        }
    }
}

/** One reminder: its state, the km and days left (or over), when it is due, how much of its
 *  interval is left, and what it is based on. */
@Composable
fun ReminderRow(vm: AppViewModel, r: Reminder) {
    val p = LocalPalette.current
    // One tone drives both the badge colours and the badge text.
    val tone = ReminderLogic.tone(r.state)
    OdoCard(Modifier.fillMaxWidth()) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                r.title ?: categoryLabel(r.key), style = Type.section, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f),
            )
            // Overdue maps to "urgent", due soon to "check_soon" and upcoming to "info". Any other
            // tone, such as NO_BASELINE, passes null to severityColors.
            val (bg, fg) = severityColors(
                when (tone) {
                    ReminderTone.OVERDUE -> "urgent"
                    ReminderTone.DUE_SOON -> "check_soon"
                    ReminderTone.UPCOMING -> "info"
                    else -> null
                },
                p.night,
            )
            // NO_BASELINE gets its own label, and every tone not named here shows the upcoming
            // label.
            Badge(
                stringResource(when (tone) {
                    ReminderTone.OVERDUE -> R.string.reminder_state_overdue
                    ReminderTone.DUE_SOON -> R.string.reminder_state_due_soon
                    ReminderTone.NO_BASELINE -> R.string.reminder_state_no_baseline
                    else -> R.string.reminder_state_upcoming
                }),
                bg, fg,
            )
        }
        if (tone == ReminderTone.NO_BASELINE) {
            Muted(stringResource(R.string.reminder_no_baseline_note), style = Type.body)
        }
        // A negative remainder means the limit has passed. Remaining km of -1200 shows the "over"
        // text with 1200, 3 remaining days shows the plural "days left" with 3, and 0 counts as
        // left.
        val left = listOfNotNull(
            r.remainingKm?.let {
                if (it < 0) stringResource(R.string.reminder_over_km, Fmt.number(abs(it)))
                else stringResource(R.string.reminder_remaining_km, Fmt.number(it))
            },
            r.remainingDays?.let {
                if (it < 0) pluralStringResource(R.plurals.dash_days_over, abs(it), abs(it))
                else pluralStringResource(R.plurals.dash_days_left, it, it)
            },
        )
        // The remainders are joined with " · " and shown only when at least one is known.
        if (left.isNotEmpty()) Text(left.joinToString(" · "), style = Type.body)
        val due = listOfNotNull(
            r.dueKm?.let { stringResource(R.string.reminder_due_km, Fmt.number(it)) },
            r.dueOn?.let { stringResource(R.string.reminder_due_on, Fmt.date(it) ?: it) },
        )
        if (due.isNotEmpty()) Muted(due.joinToString(" · "), style = Type.body)
        // No bar is drawn when ReminderLogic.left gives null. Otherwise the fraction is the filled
        // share of the track, so 0.25 fills a quarter of its width.
        ReminderLogic.left(r, LocalDate.now())?.let { fraction ->
            Box(Modifier.fillMaxWidth().height(8.dp).clip(boxShape(4.dp)).background(p.raised)) {
                Box(Modifier.fillMaxWidth(fraction).height(8.dp).clip(boxShape(4.dp)).background(p.action))
            }
        }
        // The plan's own title and date head the list; an owner's document is named here.
        r.basis?.let { b ->
            when (b.type) {
                "owner" -> Muted(listOfNotNull(
                    stringResource(R.string.reminder_basis_owner), b.sourceTitle, Fmt.date(b.documentDate),
                ).joinToString(" · "))
                "plan" -> Muted(stringResource(
                    if (b.documentDate != null) R.string.reminder_basis_plan else R.string.reminder_basis_plan_undated,
                ))
            }
        }
    }
}

// ----- Battery (Overlay.Battery) --------------------------------------------------------------

/** The battery of an electric car: charge level and range, health with its trend and how it was
 *  measured, energy use; or why each is missing. */
@Composable
fun BatteryScreen(model: AppViewModel) {
    // Three cases: not loaded; a powertrain with no battery data, shown with its label; or the
    // full two-column view.
    val battery = model.battery
    OverlayScaffold(stringResource(R.string.battery_title), onBack = { model.setOverlay(null) }) {
        when {
            battery == null -> EmptyState(BATTERY_ICON, stringResource(R.string.battery_not_loaded))
            !battery.applicable -> EmptyState(
                BATTERY_ICON,
                powertrainLabel(battery.powertrain) + ": " + stringResource(R.string.exp_not_applicable),
            )
            else -> Row(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(24.dp),
            ) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    ChargeCard(battery)
                    HealthCard(battery)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    ConsumptionCard(battery)
                }
            }
        }
    }
}

/**
 * Charge card: with no state-of-charge percent it shows a none message and stops. Otherwise it
 * shows the percent, the range if known, the measurement time as relative time joined with its
 * origin label, and a badge for simulated data.
 */
@Composable
private fun ChargeCard(b: Battery) {
    val soc = b.soc
    OdoCard(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.battery_soc_title), style = Type.section)
        if (soc?.percent == null) {
            Muted(stringResource(R.string.battery_soc_none), style = Type.body)
            return@OdoCard
        }
        Text(stringResource(R.string.battery_percent, Fmt.number(soc.percent)), style = Type.display)
        soc.rangeKm?.let { Text(stringResource(R.string.reading_range, Fmt.number(it)), style = Type.body) }
        Muted(listOfNotNull(relTime(soc.measuredAt), soc.origin?.let { originLabel(it) }).joinToString(" · "))
        if (soc.simulated) SimBadge()
    }
}

/**
 * Health card: the percent has one decimal. The method "bms_estimate" shows the estimate note, and
 * any other method shows the general method text. Trend points without a percent are skipped, and
 * a point with no formattable date shows an empty date. The trend list is shown even when the
 * current health value is missing.
 */
@Composable
private fun HealthCard(b: Battery) {
    val soh = b.soh
    OdoCard(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.battery_soh_title), style = Type.section)
        if (soh?.percent == null) {
            Muted(stringResource(R.string.battery_soh_none), style = Type.body)
        } else {
            Text(stringResource(R.string.battery_percent, Fmt.number(soh.percent, 1)), style = Type.display)
            soh.measuredAt?.let { Muted(Fmt.date(it) ?: it) }
            // The car's own estimate, or one made from the owner's charges and odometer readings.
            soh.method?.let {
                Muted(stringResource(if (it == "bms_estimate") R.string.battery_soh_note else R.string.battery_method), style = Type.body)
            }
        }
        b.sohTrend.filter { it.percent != null }.forEach { point ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Muted(Fmt.date(point.measuredAt) ?: "", style = Type.body)
                Text(stringResource(R.string.battery_percent, Fmt.number(point.percent!!, 1)), style = Type.body)
            }
        }
    }
}

/**
 * Consumption card: with a value it shows the value to one decimal, the distance it rests on, the
 * from–to range and the method note. Otherwise the reason picks the message: "missing_distance"
 * and "needs_charges" get their own texts, while a null consumption or any other reason gets the
 * general none text.
 */
@Composable
private fun ConsumptionCard(b: Battery) {
    val c = b.consumption
    OdoCard(Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.battery_consumption_title), style = Type.section)
        if (c?.value != null) {
            Text(stringResource(R.string.battery_consumption_value, Fmt.number(c.value, 1)), style = Type.display)
            c.distanceKm?.let { Muted(stringResource(R.string.fuel_basis, Fmt.number(it)), style = Type.body) }
            Muted(listOfNotNull(Fmt.date(c.from), Fmt.date(c.to)).joinToString(" – "))
            Muted(stringResource(R.string.battery_method), style = Type.body)
        } else {
            Muted(
                stringResource(when (c?.reason) {
                    "missing_distance" -> R.string.battery_consumption_missing_distance
                    "needs_charges" -> R.string.battery_consumption_needs_charges
                    else -> R.string.battery_consumption_none
                }),
                style = Type.body,
            )
        }
    }
}
