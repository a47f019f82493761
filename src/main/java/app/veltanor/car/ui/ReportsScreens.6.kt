package app.veltanor.car.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.veltanor.car.R
import app.veltanor.car.core.Bidi
import app.veltanor.car.core.CarDocument
import app.veltanor.car.core.Expense
import app.veltanor.car.core.LogIds
import app.veltanor.car.core.ScreenTool
import app.veltanor.car.core.Vehicle

import java.time.LocalDate

/**
 * Add expense form body. The form state is owned by the caller; [amountValue] is the
 * parsed amount and enables the save button.
 */
@Composable
private fun ColumnScope.addExpenseScreenContent(
    model: AppViewModel,
    vehicle: Vehicle,
    onSaved: () -> Unit,
    categoryState: MutableState<String>,
    amountState: MutableState<String>,
    currencyState: MutableState<String>,
    odometerState: MutableState<String>,
    litersState: MutableState<String>,
    fullTankState: MutableState<Boolean>,
    amountValue: Double?,
) {
    // Category is read-only in this form; the other delegates write through to the caller's state.
    val category by categoryState
    var amount by amountState
    var currency by currencyState
    var odometer by odometerState
    var liters by litersState
    var fullTank by fullTankState

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Amount with IQD/USD currency chips on one row.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the amount field take the width left over after the two currency
            // chips.
            OdoField(amount, { amount = it }, stringResource(R.string.exp_amount), Modifier.weight(1f), true, KeyboardType.Decimal)
            Chip(Bidi.ltr("IQD"), currency == "IQD", { currency = "IQD" })
            Chip(Bidi.ltr("USD"), currency == "USD", { currency = "USD" })
        }
        // Liters and tank state are shown only for fuel. Values typed under another category stay
        // in state, but saving drops them: liters becomes null unless the category is fuel and the
        // value is positive, and filledTank becomes null outside fuel.
        if (category == "fuel") {
            OdoField(liters, { liters = it }, stringResource(R.string.exp_liters), Modifier, true, KeyboardType.Decimal)
            RowSpaced {
                Chip(stringResource(R.string.exp_full_tank), fullTank, { fullTank = true })
                Chip(stringResource(R.string.exp_not_full), !fullTank, { fullTank = false })
            }
            Muted(stringResource(R.string.exp_full_tank_hint))
        }
        // A blank or unparseable odometer entry is saved as null, not zero.
        OdometerField(model, odometer, { odometer = it }, stringResource(R.string.exp_odometer), vehicle.id, Modifier, true)

        // The save button is enabled only when amountValue parses, so the 0.0 fallback below is
        // not reached through a click. onSaved runs before the expense is built and saved.
        // Afterwards the Finance overlay reopens if that tool is shown; otherwise the overlay is
        // cleared.
        OdoButton(
            text = stringResource(R.string.action_save),
            onClick = {
                onSaved()
                model.saveExpense(
                    Expense(
                        id = LogIds.random(),
                        vehicleId = vehicle.id,
                        date = LocalDate.now().toString(),
                        category = category,
                        amount = amountValue ?: 0.0,
                        currency = currency,
                        liters = liters.trim().toDoubleOrNull()?.takeIf { it > 0 && category == "fuel" },
                        filledTank = if (category == "fuel") fullTank else null,
                        odometer = odometer.trim().toDoubleOrNull(),
                    ),
                )
                model.setOverlay(if (model.shows(ScreenTool.FINANCE)) Overlay.Finance else null)
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = amountValue != null,
        )
    }
}

// ---------- Documents ----------

@Composable
fun documentName(d: CarDocument): String {
    // A null or blank title falls back to the localized kind label, and unknown kinds use the
    // "other" label.
    d.title?.takeIf { it.isNotBlank() }?.let { return it }
    return stringResource(
        when (d.kind) {
            "registration" -> R.string.doc_kind_registration
            "ownership" -> R.string.doc_kind_ownership
            "insurance" -> R.string.doc_kind_insurance
            "driving_license" -> R.string.doc_kind_driving_license
            "inspection" -> R.string.doc_kind_inspection
            else -> R.string.doc_kind_other
        },
    )
}
