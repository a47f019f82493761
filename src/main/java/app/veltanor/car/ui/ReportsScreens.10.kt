package app.veltanor.car.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import app.veltanor.car.core.CarDocument
import java.time.LocalDate

// Splits a date into the day, month and year text fields; a null date clears all three.
private fun setDayMonthYear(
    day: MutableState<String>,
    mo: MutableState<String>,
    yr: MutableState<String>,
    d: LocalDate?,
) {
    // The numbers are not zero-padded, so day 5 becomes "5", not "05".
    day.value = d?.dayOfMonth?.toString().orEmpty()
    mo.value = d?.monthValue?.toString().orEmpty()
    yr.value = d?.year?.toString().orEmpty()
}

// Scrolling form inside the document editor's card: kind chips, title and number fields,
// and a note when the document's photo is kept on the phone.
@Composable
private fun ColumnScope.EditDocumentForm(
    title: MutableState<String>,
    number: MutableState<String>,
    existing: CarDocument?,
    docKind: MutableState<String>,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Kind chips, three per row
        CarDocument.KINDS.chunked(3).forEach { row ->
            RowSpaced {
                for (kind in row) {
                    // Tapping the chip that is already selected sets the same kind again, so one
                    // kind always stays chosen.
                    Chip(documentKindLabel(kind), docKind.value == kind, { docKind.value = kind })
                }
            }
        }
        // Titles are cut to 120 characters in the same way, on every edit.
        OdoField(
            title.value,
            { title.value = it.take(120) },
            stringResource(R.string.doc_field_title),
        )
        // Numbers are cut to 60 characters. A longer paste is shortened rather than refused, so
        // the field never holds more than the limit.
        OdoField(
            number.value,
            { number.value = it.take(60) },
            stringResource(R.string.doc_field_number),
            Modifier,
            true,
        )
        // New documents (existing null) never show this note.
        if (existing != null && existing.hasPhoto) {
            Muted(stringResource(R.string.doc_photo_on_phone))
        }
    }
}
