package app.veltanor.car.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.veltanor.car.R
import app.veltanor.car.core.OdoUnits

/**
 * Odometer field that honours the per-key miles-vs-kilometres preference.
 *
 * `km` is the canonical value the ViewModel expects from the caller — it is the
 * source of truth. Internally the field keeps the raw integer string the user
 * is editing (so typing is stable) and only converts through `OdoUnits` when
 * the user toggles units or `km` changes from outside.
 */
@Composable
fun OdometerField(
    vm: AppViewModel,
    km: String,
    onKm: (String) -> Unit,
    label: String,
    odoKey: String?,
    modifier: Modifier = Modifier,
    optional: Boolean = false,
) {
    // miles is a LaunchedEffect key, so toggling it re-syncs the typed string.
    val miles = vm.odoMiles(odoKey)
    // Keyed on odoKey, so a different key starts from fresh digits rather than another key's text.
    var typed by rememberSaveable(odoKey) { mutableStateOf(OdoUnits.kmToTyped(km, miles)) }
    // Keep the raw display string in sync when km changes from outside. We
    // compare the typed string converted to km against km so we don't fight
    // the user's own typing.
    LaunchedEffect(km, miles) {
        // km goes through the same typedToKm call (as km, miles = false) so both sides are
        // normalised alike; typed is rewritten only when the two disagree.
        if (OdoUnits.typedToKm(typed, miles) != OdoUnits.typedToKm(km, miles = false)) {
            typed = OdoUnits.kmToTyped(km, miles)
        }
    }

    // Read here because stringResource is composable and cannot be called inside the semantics
    // block.
    val tip = stringResource(R.string.odo_unit_tip)
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OdoField(typed, { input ->
                // Keep only digits (normalised to ASCII), cap at 7 digits.
                val digits = input.mapNotNull { ch -> Character.digit(ch, 10).takeIf { it >= 0 }?.let { '0' + it } }
                    .joinToString("").take(7)
                typed = digits
                onKm(OdoUnits.typedToKm(typed, miles))
            }, if (miles) stringResource(if (optional) R.string.odo_in_miles_optional else R.string.odo_in_miles) else label, Modifier.weight(1f), true, KeyboardType.Number)
            // Inside onClick, miles still holds the unit before the toggle, so the notice fires
            // only when switching into miles.
            Chip(stringResource(if (miles) R.string.odo_unit_mi else R.string.odo_unit_km) + " ⇄", miles,
                onClick = {
                    val next = !miles
                    vm.setOdoMiles(odoKey, next)
                    // The typed digits stay as they are; they are re-read in
                    // the new unit and reported as km.
                    onKm(OdoUnits.typedToKm(typed, next))
            if (!miles) vm.setMessage(UiMessage(R.string.odo_now_miles))
                }, modifier = Modifier.semantics { contentDescription = tip })
        }
        if (miles) {
            // Read-back of the km value so the user can confirm the conversion.
            val kmValue = km.trim().toDoubleOrNull()
            // An empty or unparseable km shows the generic hint instead of a number.
            val hint =
                if (kmValue == null) stringResource(R.string.odo_miles_hint)
                else stringResource(R.string.odo_equals_km, Fmt.number(kmValue))
            Muted(hint)
        }
    }
}
