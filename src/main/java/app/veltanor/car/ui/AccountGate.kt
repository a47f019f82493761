/*
 * Guest screens that steer a user without an account towards signing in before adding a vehicle.
 * GuestHome shows a fixed sample vehicle, and its main button sets vm.overlay to
 * Overlay.AddVehicle. AddVehicleScreen shows JoinAccount while vm.guest is true and VehiclePicker
 * otherwise. JoinAccount starts pairing on entry, stops it on disposal, and draws the QR or a
 * retry prompt from vm.pairingState. All shared state lives on AppViewModel: the guest flag read
 * from prefs, overlay, tab, pairing, busy and vehicles.
 */
package app.veltanor.car.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.veltanor.car.R
import app.veltanor.car.core.Bidi

/** Whether the user is browsing as a guest. */
public val AppViewModel.guest: Boolean get() = prefs.userIsGuest

/**
 * Home screen for a guest: a clearly labelled sample vehicle next to the
 * call to add a vehicle and a short list of features.
 */
@Composable
public fun GuestHome(vm: AppViewModel) {
    val p = LocalPalette.current
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
        // Left: the sample garage, clearly labelled.
        Column(Modifier.weight(1.15f).fillMaxHeight().padding(horizontal = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start,
        ) {
            RowSpaced {
                // weight(1f, fill = false) lets a long title shrink to leave room for the badge,
                // without stretching a short title across the row.
                Text(stringResource(R.string.guest_hero), modifier = Modifier.weight(1f, fill = false), style = Type.title, color = p.onAccentSurface)
                Badge(stringResource(R.string.guest_sample), p.card, p.text)
            }
            // weight(1f) gives the art whatever height the text rows leave. The disc is a square
            // sized from that height, and the car fills 90% of the width and 70% of the height,
            // anchored to the bottom.
            Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.BottomCenter) {
                GlowDisc(Modifier.fillMaxHeight().aspectRatio(1f))
                CarArt("sedan", p.car, p.background, stringResource(R.string.guest_sample), Modifier.fillMaxWidth(0.9f).fillMaxHeight(0.7f))
            }
            // A fixed reading of 64300 formatted by Fmt.number; it does not come from any vehicle.
            Text(stringResource(R.string.reading_odometer, Fmt.number(64300.0)), style = Type.display, color = p.onAccentSurface)
            Text(stringResource(R.string.guest_hero_note), style = Type.small, color = p.muted)
        }

        // Right: what it is, the CTA, and the try-first framing.
        Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start,
        ) {
            // Sets vm.overlay instead of navigating; setting it back to null closes the overlay.
            OdoButton(stringResource(R.string.guest_cta), { vm.overlay = Overlay.AddVehicle }, Modifier.fillMaxWidth())
            // Each title/body pair of string ids becomes one card, in list order.
            for ((title, body) in listOf(R.string.guest_f1 to R.string.guest_f1_body,
                R.string.guest_f2 to R.string.guest_f2_body,
                R.string.guest_f3 to R.string.guest_f3_body)) {
                OdoCard(Modifier.fillMaxWidth()) {
                    Text(stringResource(title), style = Type.section)
                    Muted(stringResource(body))
                }
            }
            Muted(stringResource(R.string.guest_try), style = Type.body)
        }
    }
}

/**
 * QR-first join: the QR is the headline, email/password the fallback.
 * Calls [onDone] once the user is no longer a guest.
 */
@Composable
public fun JoinAccount(vm: AppViewModel, onGuestBrowse: (() -> Unit)? = null, onDone: () -> Unit) {
    var manual by rememberSaveable { mutableStateOf(false) }
    var email by rememberSaveable { mutableStateOf("") }
    // Unlike email and manual mode, the password uses plain remember, so it is not kept in saved
    // instance state and is lost when the screen is recreated.
    var password by remember { mutableStateOf("") }
    val hideKeyboard = rememberHideKeyboard()

    // Runs once when this composable enters composition; the retry button below is the only other
    // caller of startPairing here.
    LaunchedEffect(Unit) { vm.startPairing() }
    DisposableEffect(Unit) { onDispose { vm.stopPairing() } }
    // Once the guest flag clears (account linked), hand back to the caller.
    val cameAsGuest = vm.guest
    // The effect is keyed on the guest value read in this composition, so it reruns when that
    // value changes. If the user is not a guest on entry, onDone fires at once.
    LaunchedEffect(cameAsGuest) { if (!vm.guest) onDone() }

    val pairing = vm.pairing
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
        if (!manual) {
            // matchHeightConstraintsFirst sizes the square from the available height, and the
            // right column takes the remaining width. In manual mode this box is omitted, so that
            // column gets the full row.
            Box(Modifier.fillMaxHeight().aspectRatio(1f, matchHeightConstraintsFirst = true), contentAlignment = Alignment.Center) {
                when {
                    // The QR appears only while a pairing exists and the state is "pending".
                    // "expired" shows pair_expired, "failed" shows handoff_failed, and any other
                    // state, or a missing pairing, shows the loading text.
                    pairing != null && vm.pairingState == "pending" ->
                        QrImage(pairing.url, Modifier.fillMaxSize())
                    vm.pairingState == "expired" || vm.pairingState == "failed" -> Column(
                        verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(stringResource(if (vm.pairingState == "expired") R.string.pair_expired else R.string.handoff_failed),
                            style = Type.body)
                        OdoButton(stringResource(R.string.handoff_new), { vm.startPairing() }, primary = false)
                    }
                    else -> Muted(stringResource(R.string.handoff_loading), style = Type.body)
                }
            }
        }
        Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(R.string.join_title), style = Type.title)
            Muted(stringResource(R.string.join_body), style = Type.body)
            if (!manual) {
                Text(stringResource(R.string.join_scan), style = Type.body)
                if (pairing != null) Text(Bidi.ltr(pairing.code), style = Type.display)
                OdoButton(stringResource(R.string.join_type), { manual = true }, primary = false)
            } else {
                OdoField(email, { email = it }, stringResource(R.string.account_email), Modifier.fillMaxWidth(),
                    keyboardType = KeyboardType.Email)
                OdoField(password, { password = it }, stringResource(R.string.account_password), Modifier.fillMaxWidth(),
                    keyboardType = KeyboardType.Password, password = true)
                RowSpaced {
                    // Login and register share one gate. For example, a non-blank email with a
                    // 7-character password stays disabled, and the 8th character enables both
                    // buttons unless vm.busy is set.
                    val ready = email.isNotBlank() && password.length >= 8 && !vm.busy
                    // The password is passed to login before the local state is cleared, so the
                    // call still receives the typed value.
                    OdoButton(stringResource(R.string.account_login),
                        { hideKeyboard(); vm.login(email, password); password = "" }, enabled = ready)
                    OdoButton(stringResource(R.string.account_register),
                        { hideKeyboard(); vm.register(email, password); password = "" }, primary = false, enabled = ready)
                }
                Muted(stringResource(R.string.join_forgot))
                OdoButton(stringResource(R.string.join_qr), { manual = false }, primary = false)
            }
            // Shown in both modes, but only when the caller supplies a callback; AddVehicleScreen
            // passes none.
            if (onGuestBrowse != null) OdoButton(stringResource(R.string.guest_browse), onGuestBrowse, primary = false)
        }
    }
}

/**
 * Overlay for adding a vehicle. For a guest it is the join flow (QR-first);
 * otherwise it is the normal vehicle picker.
 */
@Composable
public fun AddVehicleScreen(vm: AppViewModel) {
    // A guest who links an account and now has vehicles is taken home and
    // the overlay is closed.
    val cameAsGuest = remember { vm.guest }
    // cameAsGuest is captured once on first composition, so this only acts for a user who opened
    // the overlay as a guest. Trace: the guest logs in and guest becomes false with no vehicles
    // yet, so nothing happens. When vehicles arrive, the key changes and the effect reruns,
    // switching to the home tab and closing the overlay.
    LaunchedEffect(vm.guest, vm.vehicles.isNotEmpty()) {
        if (cameAsGuest && !vm.guest && vm.vehicles.isNotEmpty()) {
            vm.tab = Tab.HOME; vm.overlay = null
        }
    }
    // When the guest flag clears, this same overlay switches to VehiclePicker until the effect
    // above closes it.
    if (vm.guest) {
        OverlayScaffold(stringResource(R.string.join_gate), { vm.overlay = null }) {
            // Body takes the remaining height so JoinAccount's
            // verticalScroll has a bounded constraint.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // onDone is a no-op here because closing is handled by the effect above once
                // vehicles exist.
                JoinAccount(vm, onDone = {})
            }
        }
    } else {
        VehiclePicker(vm) { vm.overlay = null }
    }
}
