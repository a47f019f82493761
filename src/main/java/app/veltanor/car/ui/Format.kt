/*
 * Turns raw string codes and data records into localized display text for the Compose UI. Most
 * helpers are composables that pick a string resource with a `when` over the code, and unmatched
 * codes get a fixed fallback resource. `providerLabel` and `languageName` instead show an
 * unrecognized code as raw text wrapped by `Bidi.ltr`. Vehicle text comes from
 * `VehicleNaming.describe`, using the view model's catalog and language.
 */
package app.veltanor.car.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import app.veltanor.car.R
import app.veltanor.car.core.Bidi
import app.veltanor.car.core.CarEvent
import app.veltanor.car.core.Vehicle
import app.veltanor.car.core.VehicleNaming

/**
 * Display helpers.
 *
 * - [relTime] shows the "just now" string resource when [Fmt.isJustNow]
 *   holds, and [Fmt.relative] otherwise.
 * - [vehicleTitle]/[vehicleDescription]/[eventTitle] turn data records into
 *   display text.
 * - Label and category keys are resolved inside composables via
 *   stringResource(id).
 */
@Composable
fun relTime(s: String?): String? = if (Fmt.isJustNow(s)) stringResource(R.string.time_just_now) else Fmt.relative(s)

/**
 * Null and any unlisted powertrain code, such as "diesel", both resolve to `powertrain_unknown`.
 */
@Composable
fun powertrainLabel(p: String?): String = stringResource(when (p) {
  "bev" -> R.string.powertrain_bev; "hev" -> R.string.powertrain_hev
  "phev" -> R.string.powertrain_phev; "ice" -> R.string.powertrain_ice
  else -> R.string.powertrain_unknown
})

/**
 * Null and any origin outside the six listed resolve to `origin_unknown`.
 */
@Composable
fun originLabel(o: String?): String = stringResource(when (o) {
  "vehicle" -> R.string.origin_vehicle; "owner_photo" -> R.string.origin_owner_photo
  "oem" -> R.string.origin_oem; "scan" -> R.string.origin_scan
  "simulator" -> R.string.origin_simulator; "manual" -> R.string.origin_manual
  else -> R.string.origin_unknown
})

/**
 * Unlike the resource-only mappers, an unlisted provider id is displayed as its own text through
 * `Bidi.ltr` rather than as an unknown label.
 */
@Composable
fun providerLabel(p: String?): String = when (p) {
  "simulator" -> stringResource(R.string.provider_simulator)
  "tesla_fleet" -> stringResource(R.string.provider_tesla_fleet)
  "manual" -> stringResource(R.string.provider_manual)
  "head_unit" -> stringResource(R.string.provider_head_unit)
  // Null is matched here together with "none", so the `else` branch only ever receives a non-null
  // id.
  null, "none" -> stringResource(R.string.provider_none)
  else -> Bidi.ltr(p)
}

/**
 * Null or an unlisted urgency resolves to `urgency_unknown`, never to a guessed level.
 */
@Composable
fun urgencyLabel(u: String?): String = stringResource(when (u) {
  "stop_safely" -> R.string.urgency_stop_safely; "urgent" -> R.string.urgency_urgent
  "check_soon" -> R.string.urgency_check_soon; "info" -> R.string.urgency_info
  else -> R.string.urgency_unknown
})

/**
 * Any type other than the four listed, null included, is labeled as an alert rather than unknown.
 */
@Composable
fun eventTypeLabel(t: String?): String = stringResource(when (t) {
  "link_status" -> R.string.event_type_link_status; "dtc" -> R.string.event_type_dtc
  "reading" -> R.string.event_type_reading; "cleared" -> R.string.event_type_cleared
  else -> R.string.event_type_alert
})

/**
 * An unlisted code is shown as itself via `Bidi.ltr`, and a null code shows "?".
 */
@Composable
fun languageName(code: String?): String = when (code) {
  "en" -> stringResource(R.string.language_name_en)
  "ckb" -> stringResource(R.string.lang_ckb)
  "fr" -> stringResource(R.string.lang_fr)
  "es" -> stringResource(R.string.lang_es)
  "ar" -> stringResource(R.string.language_name_ar)
  else -> Bidi.ltr(code ?: "?")
}

/**
 * A nickname that is null, empty or whitespace-only is skipped in favour of the catalog
 * description.
 */
@Composable
fun vehicleTitle(vm: AppViewModel, v: Vehicle): String =
  v.nickname?.takeIf { it.isNotBlank() } ?: vehicleDescription(vm, v)

/**
 * True when the catalog description of [v] is marked as archived.
 */
fun isArchivedVariant(vm: AppViewModel, v: Vehicle): Boolean =
  VehicleNaming.describe(vm.catalog, v, vm.language).archived

/**
 * If `describe` yields no text, the generic unknown-car string is shown.
 */
@Composable
fun vehicleDescription(vm: AppViewModel, v: Vehicle): String =
  VehicleNaming.describe(vm.catalog, v, vm.language).text ?: stringResource(R.string.unknown_car_name)

/**
 * Null and any key outside the eleven listed categories resolve to `cat_other`.
 */
@Composable
fun categoryLabel(key: String?): String = stringResource(when (key) {
  "oil_service" -> R.string.cat_oil_service; "tires" -> R.string.cat_tires
  "brakes" -> R.string.cat_brakes; "transmission" -> R.string.cat_transmission
  "battery_12v" -> R.string.cat_battery_12v; "traction_battery" -> R.string.cat_traction_battery
  "coolant" -> R.string.cat_coolant; "spark_plugs" -> R.string.cat_spark_plugs
  "air_filter" -> R.string.cat_air_filter; "cabin_filter" -> R.string.cat_cabin_filter
  "inspection" -> R.string.cat_inspection; else -> R.string.cat_other
})

/**
 * Not composable, so it returns no resource text. It takes the first non-blank of `aiTitle` and
 * `rawText`, then `code` even if blank, else "". For example, `aiTitle` " " with null `rawText`
 * and code "P0301" yields `Bidi.ltr("P0301")`.
 */
fun eventTitle(a: CarEvent, aiTitle: String?): String =
  aiTitle?.takeIf { it.isNotBlank() }
    ?: a.rawText?.takeIf { it.isNotBlank() }
    ?: a.code?.let { Bidi.ltr(it) } ?: ""
