/*
 * Renders the vehicle link overlay, which shows what the phone knows about the connected car and
 * lets the driver bind the head unit to a saved vehicle. All state is read from the AppViewModel:
 * the vehicle snapshot, the bound and active vehicles, preferences, the catalog and the language.
 * Every button and chip writes back only through view-model calls such as bindHeadUnit,
 * refreshVehicle and setBackgroundMonitor. Two permission launchers are registered up front. The
 * energy prompt's result triggers a re-read of access levels, and the notification prompt's result
 * turns monitoring on.
 */
package app.veltanor.car.ui

import android.Manifest
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import app.veltanor.car.car.VehicleSignalReader
import app.veltanor.car.core.Bidi
import app.veltanor.car.core.CodeLookup
import app.veltanor.car.core.SignalAccess
import app.veltanor.car.core.SignalGroup
import app.veltanor.car.core.VehicleContext
import app.veltanor.car.core.VehicleRules

/**
 * Vehicle link — this phone ⇄ this car.
 *
 * Sections, in order: what's connected and which vehicle the head unit is bound to, what the
 * car exposes to the app (per-group access level), optional background monitoring, and what it
 * is reporting right now.
 */
@Composable
fun VehicleLinkScreen(vm: AppViewModel) {
    // A null snapshot means nothing has been read yet. In that case the access card shows a
    // "reading" line, and the reported-values card is not drawn at all.
    val snapshot = vm.vehicleSnapshot

    // Runtime prompt for the car energy permission.
    val permLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) {
        vm.refreshVehicle() // re-read access levels whether or not they said yes
    }

    // Turning background monitoring on needs POST_NOTIFICATIONS first (API 33+).
    val notifyLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) {
        // Monitoring is switched on whatever the answer was; if the driver refused, the warning
        // under the chips shows up instead.
        vm.setBackgroundMonitor(true)
    }
    // Captured during composition because the chip onClick lambdas run outside it, where
    // LocalContext.current cannot be read, and they need a context for checkSelfPermission.
    val context = LocalContext.current

    // The top-bar badge uses == true because snapshot is nullable; an unread snapshot shows no
    // badge.
    OverlayScaffold(
        title = stringResource(R.string.vl_title),
        onBack = { vm.setOverlay(null) },
        actions = { if (snapshot?.emulator == true) SimBadge() },
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Muted(stringResource(R.string.vl_intro), style = Type.body)

            // this car ---------------------------------------------------------------
            OdoCard(modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.vl_this_car), style = Type.section)
                // A blank identity becomes null, so whitespace-only text falls through to the
                // "unknown" string rather than printing an empty name.
                val identity = snapshot?.identity?.text?.takeIf { it.isNotBlank() }
                Text(
                    if (identity != null) stringResource(R.string.vl_identity, Bidi.ltr(identity))
                    else stringResource(R.string.vl_identity_unknown),
                    style = Type.body,
                )
                if (snapshot?.emulator == true) {
                    Muted(stringResource(R.string.vl_emulator_note), style = Type.body)
                }

                val bound = vm.headUnitVehicle
                val active = vm.activeVehicle
                // A bound vehicle wins over an active one. With both set, only the bound title and
                // the unbind button appear; the bind offer needs an active vehicle and nothing
                // bound.
                when {
                    bound != null -> {
                        Text(
                            stringResource(R.string.vl_bound_to, vehicleTitle(vm, bound)),
                            style = Type.body,
                        )
                        OdoButton(stringResource(R.string.vl_unbind), {
                            // Passing null clears the binding, which also hides the background
                            // monitoring card below.
                            vm.bindHeadUnit(null)
                        })
                    }
                    active != null -> {
                        Muted(stringResource(R.string.vl_bind_hint), style = Type.body)
                        OdoButton(
                            stringResource(R.string.vl_bind, vehicleTitle(vm, active)),
                            { vm.bindHeadUnit(active.id) },
                        )
                    }
                    else -> {
                        Muted(stringResource(R.string.vl_no_vehicle), style = Type.body)
                    }
                }
            }

            // what the car exposes ----------------------------------------------------
            OdoCard(modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.vl_access_title), style = Type.section)
                if (snapshot == null) {
                    Muted(stringResource(R.string.vl_reading), style = Type.body)
                } else {
                    // The five rows are listed by hand in this display order, each paired with its
                    // label resource.
                    val groups = listOf(
                        SignalGroup.ENERGY to R.string.vl_group_energy,
                        SignalGroup.ODOMETER to R.string.vl_group_odometer,
                        SignalGroup.TIRES to R.string.vl_group_tires,
                        SignalGroup.ENGINE to R.string.vl_group_engine,
                        SignalGroup.FAULT_CODES to R.string.vl_group_faults,
                    )
                    groups.forEach { (group, labelRes) ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(stringResource(labelRes), style = Type.body)
                            val access = snapshot.access(group)
                            Muted(
                                stringResource(
                                    when (access) {
                                        SignalAccess.GRANTED -> R.string.vl_access_granted
                                        SignalAccess.NEEDS_DRIVER_CONSENT -> R.string.vl_access_consent
                                        SignalAccess.NEEDS_MANUFACTURER -> R.string.vl_access_manufacturer
                                        SignalAccess.NOT_REPORTED -> R.string.vl_access_not_reported
                                    },
                                ),
                                style = Type.body,
                            )
                        }
                    }

                    // Offer the runtime prompt while energy access awaits the driver's consent.
                    if (snapshot.access(SignalGroup.ENERGY) == SignalAccess.NEEDS_DRIVER_CONSENT) {
                        OdoButton(stringResource(R.string.vl_allow_energy), {
                            // The callback refreshes access levels so the rows above update.
                            permLauncher.launch(VehicleSignalReader.CAR_ENERGY)
                        })
                    }

                    // Note when any group can only be opened by the manufacturer.
                    if (SignalGroup.entries.any { snapshot.access(it) == SignalAccess.NEEDS_MANUFACTURER }) {
                        Muted(stringResource(R.string.vl_manufacturer_note), style = Type.body)
                    }
                }
            }

            // optional background monitoring, shown once the head unit is bound ----------
            if (vm.headUnitVehicle != null) {
                OdoCard(modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.bg_title), style = Type.section)
                    Muted(stringResource(R.string.bg_body), style = Type.body)
                    // The preference itself drives both chip states, so exactly one of on and off
                    // is selected.
                    val on = vm.prefs.backgroundMonitor
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // On API 33+ with notifications not yet allowed, this asks first and lets
                        // the launcher callback enable monitoring. Below 33 there is no runtime
                        // notification permission, so it turns on directly.
                        Chip(stringResource(R.string.bg_on), selected = on, onClick = {
                            if (Build.VERSION.SDK_INT >= 33 &&
                                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                                android.content.pm.PackageManager.PERMISSION_GRANTED
                            ) {
                                notifyLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                vm.setBackgroundMonitor(true)
                            }
                        })
                        Chip(stringResource(R.string.bg_off), selected = !on, onClick = {
                            vm.setBackgroundMonitor(false)
                        })
                    }
                    // This covers monitoring that is on without the permission. That happens when
                    // the prompt was refused, since the callback still enables it, or when the
                    // permission was withdrawn afterwards.
                    if (on && Build.VERSION.SDK_INT >= 33 &&
                        context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                        android.content.pm.PackageManager.PERMISSION_GRANTED
                    ) {
                        Text(stringResource(R.string.bg_no_permission), style = Type.body)
                    }
                    Muted(stringResource(R.string.bg_limits), style = Type.body)
                }
            }

            // what it is reporting --------------------------------------------------
            if (snapshot != null) {
                OdoCard(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(stringResource(R.string.vl_values_title), style = Type.section)
                        if (snapshot.emulator) SimBadge()
                    }

                    // Each nullable reading adds a line only when present. For example, a snapshot
                    // with fuel and odometer but no SoC, range or tires yields two lines.
                    val readings = buildList {
                        snapshot.fuelPercent?.let {
                            add(stringResource(R.string.reading_fuel, Fmt.number(it.toDouble())))
                        }
                        snapshot.socPercent?.let {
                            add(stringResource(R.string.reading_soc, Fmt.number(it.toDouble())))
                        }
                        snapshot.rangeKm?.let {
                            add(stringResource(R.string.reading_range, Fmt.number(it.toDouble())))
                        }
                        snapshot.odometerKm?.let {
                            add(stringResource(R.string.reading_odometer, Fmt.number(it.toDouble())))
                        }
                        // An empty tire map adds nothing. Otherwise only the pressure values are
                        // used, formatted and joined with " · " in the map's iteration order, and
                        // the wheel keys are dropped.
                        snapshot.tirePressuresKpa.takeIf { it.isNotEmpty() }?.let {
                            add(
                                stringResource(
                                    R.string.vl_tires,
                                    it.values.joinToString(" · ") { v -> Fmt.number(v) },
                                ),
                            )
                        }
                    }
                    // With no readings, the muted note stands alone because the forEach below
                    // draws nothing.
                    if (readings.isEmpty()) Muted(stringResource(R.string.vl_no_values), style = Type.body)
                    readings.forEach { Text(it, style = Type.body) }

                    // Only the keys of the returned map are used, as condition names; an empty map
                    // means the all-clear line.
                    val active = VehicleRules.active(snapshot)
                    if (active.isEmpty()) {
                        Muted(stringResource(R.string.vl_all_clear), style = Type.body)
                    } else {
                        // Alert conditions, explained from the catalog for the bound or active vehicle.
                        val conditionCatalog = vm.catalog
                        // This uses the same preference as the card above: the bound vehicle
                        // first, then the active one, possibly null.
                        val conditionVehicle = vm.headUnitVehicle ?: vm.activeVehicle
                        active.keys.forEach { name ->
                            val resolved = VehicleRules.CODES[name] ?: return@forEach
                            // The resolved code is looked up under "screen_alert" with a vehicle
                            // context and the current language. If that gives no explanation, the
                            // raw name is used as the title.
                            val explanation = CodeLookup.lookup(
                                conditionCatalog, resolved, "screen_alert",
                                VehicleContext.of(conditionCatalog, conditionVehicle),
                                null, vm.language,
                            ).explanation
                            val conditionTitle = explanation?.title ?: Bidi.ltr(name)
                            Text(
                                stringResource(R.string.vl_condition, conditionTitle),
                                style = Type.section,
                            )
                        }
                    }

                    // This repeats the binding state in the values card, because readings can
                    // appear without any head-unit binding.
                    if (vm.headUnitVehicle == null) {
                        Muted(stringResource(R.string.vl_not_bound_note), style = Type.body)
                    }
                }
            }
        }
    }
}
