package app.veltanor.car.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import app.veltanor.car.core.CarDocument
import app.veltanor.car.core.Vehicle
import java.time.LocalDate

// Card content of the edit-document screen: expiry date fields, quick-date chips,
// the status preview of the entered date and the delete / save buttons.
@Composable
private fun ColumnScope.EditDocumentCardContent(
    dateValid: Boolean,
    day: MutableState<String>,
    month: MutableState<String>,
    year: MutableState<String>,
    onBeforeChange: () -> Unit,
    noDate: Boolean,
    vehicle: Vehicle,
    expiry: String?,
    type: MutableState<String>,
    document: CarDocument?,
    confirmDelete: MutableState<Boolean>,
    model: AppViewModel,
    number: MutableState<String>,
    note: MutableState<String>,
) {
    // Scrolling keeps the buttons reachable when the content is taller than the screen.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(stringResource(R.string.doc_expiry), style = Type.section)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            OdoField(
                day.value,
                { day.value = digits(it, 2) },
                stringResource(R.string.doc_day),
                Modifier.weight(1f),
                true,
                KeyboardType.Number,
            )
            OdoField(
                month.value,
                { month.value = digits(it, 2) },
                stringResource(R.string.doc_month),
                Modifier.weight(1f),
                true,
                KeyboardType.Number,
            )
            // Weights 1 : 1 : 1.3 give the year field about 39% of the row, for its four digits.
            OdoField(
                year.value,
                { year.value = digits(it, 4) },
                stringResource(R.string.doc_year),
                Modifier.weight(1.3f),
                true,
                KeyboardType.Number,
            )
        }
        RowSpaced {
            Chip(stringResource(R.string.doc_in_6_months), false, {
                onBeforeChange()
                // plusMonths clamps to the month's last day, so 31 August gives 28 or 29 February.
                setDate(day, month, year, LocalDate.now().plusMonths(6L))
            })
            Chip(stringResource(R.string.doc_in_1_year), false, {
                onBeforeChange()
                setDate(day, month, year, LocalDate.now().plusYears(1L))
            })
            Chip(stringResource(R.string.doc_clear_date), noDate, {
                onBeforeChange()
                // Passing null clears all three fields; this chip shows selected while no date is
                // set.
                setDate(day, month, year, null)
            })
        }
        if (!dateValid) {
            Muted(stringResource(R.string.doc_date_invalid))
        } else {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Preview of the status the entered expiry date would give
                DocStatusBadge(CarDocument("", vehicle.id, type.value, null, null, expiry))
                if (expiry != null) {
                    // Falls back to the raw expiry text when Fmt.date returns null.
                    Muted(Fmt.date(expiry) ?: expiry)
                }
            }
        }
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only an existing document can be deleted.
            if (document != null) {
                OdoButton(
                    stringResource(R.string.action_delete),
                    onClick = {
                        onBeforeChange()
                        confirmDelete.value = true
                    },
                    primary = false,
                )
            }
            // Save stays disabled while the date is invalid, so saveDocument only ever receives an
            // expiry built from a valid entry.
            OdoButton(
                stringResource(R.string.action_save),
                onClick = { saveDocument(onBeforeChange, model, document, vehicle, expiry, type, number, note) },
                modifier = Modifier.weight(1f),
                enabled = dateValid,
            )
        }
    }
}
