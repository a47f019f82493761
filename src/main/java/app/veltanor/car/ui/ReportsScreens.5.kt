package app.veltanor.car.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.veltanor.car.R

@Composable
fun AddExpenseScreen(model: AppViewModel, initialCategory: String) {
    // Without an active vehicle the overlay is closed from a LaunchedEffect rather than during
    // composition, and nothing is drawn.
    val vehicle = model.activeVehicle ?: run { LaunchedEffect(Unit) { model.overlay = null }; return }
    // The category is stored as the raw key and localized at display time
    // (`expenseCategoryLabel`).
    val category = rememberSaveable { mutableStateOf(initialCategory) }
    val amount = rememberSaveable { mutableStateOf("") }
    val currency = rememberSaveable { mutableStateOf("IQD") }
    val note = rememberSaveable { mutableStateOf("") }
    val confirmed = rememberSaveable { mutableStateOf(true) }
    // Odometer defaults to the last recorded reading, else the vehicle's own.
    val lastRead = app.veltanor.car.core.HomeLogic.lastReading(model.events)
    val odo = rememberSaveable { mutableStateOf((lastRead?.readings?.odometerKm ?: vehicle.odometerKm)?.let { String.format(java.util.Locale.ROOT, "%.0f", it) } ?: "") }
    val hideKb = rememberHideKeyboard()
    // Negative amounts are treated as no amount.
    val amountValue = amount.value.trim().toDoubleOrNull()?.takeIf { it >= 0.0 }
    val title = stringResource(if (category.value == "fuel") R.string.exp_add_fuel else R.string.exp_add)
    OverlayScaffold(title, { model.overlay = null }) {
        Row(
            Modifier.fillMaxSize(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OdoCard(Modifier.weight(1f).fillMaxHeight()) { Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
                // The active variant's powertrain takes precedence over the vehicle's snapshot.
                val powertrain = model.activeVariant?.powertrain ?: vehicle.variantSnapshot?.powertrain
                // The stored category is added so it stays offered even if it isn't
                // one of the active powertrain's categories.
                val chips = (app.veltanor.car.core.Expense.categoriesFor(powertrain) + category.value)
                    .distinct().filter { model.shows(if (it == "fuel") app.veltanor.car.core.ScreenTool.FUEL else app.veltanor.car.core.ScreenTool.EXPENSES) }
                // Chips are laid out three per row, so seven chips give rows of 3, 3 and 1.
                chips.chunked(3).forEach { row -> RowSpaced { row.forEach { c -> Chip(expenseCategoryLabel(c), category.value == c, onClick = { category.value = c }) } } }
            } }
            // Weights 1 and 1.2 give the form about 55% of the width (1.2 / 2.2).
            OdoCard(Modifier.weight(1.2f).fillMaxHeight()) { expenseFormContent(note, model, odo, vehicle, hideKb, category, amountValue, currency, confirmed, amount) }
        }
    }
}

@Composable
private fun ColumnScope.expenseFormContent(
    note: MutableState<String>, model: AppViewModel, odo: MutableState<String>, vehicle: app.veltanor.car.core.Vehicle, hideKb: () -> Unit,
    category: MutableState<String>, amountValue: Double?, currency: MutableState<String>, confirmed: MutableState<Boolean>, amount: MutableState<String>,
) {
        OdoInputField(odo.value, onValueChange = { odo.value = it }, stringResource(R.string.trip_odometer_hint), vehicle.odometerKm?.let { "$it km" }, onDone = hideKb)
        OdoInputField(amount.value, onValueChange = { amount.value = it }, stringResource(R.string.exp_amount_hint), onDone = hideKb)
        RowSpaced(Arrangement.SpaceBetween) {
            // Only IQD and USD can be picked, and IQD is the starting value.
            Chip(Msg.CAR_CURRENCY_IQD, selected = currency.value == "IQD", onClick = { currency.value = "IQD" })
            Chip(Msg.CAR_CURRENCY_USD, selected = currency.value == "USD", onClick = { currency.value = "USD" })
        }
        Dashline(Modifier.fillMaxWidth())
        // The save button appears only while confirmed is true. A missing or negative amount is
        // saved as 0.0, and an odometer that doesn't parse is saved as null.
        if (confirmed.value) OdoButton(Msg.CAR_SAVE, onClick = { model.recordExpense(PendingExpense(category.value, amountValue ?: 0.0, currency.value, confirmed.value, date = isoDate(), note = note.value, interpretation = category.value, odometerKm = odo.value.trim().toDoubleOrNull())) }, modifier = Modifier.fillMaxWidth())
}
