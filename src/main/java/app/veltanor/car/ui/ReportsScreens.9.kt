package app.veltanor.car.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.veltanor.car.R
import app.veltanor.car.core.CarDocument

import java.time.LocalDate

@Composable
fun EditDocumentScreen(vm: AppViewModel, documentId: String) {
    // With no active vehicle the overlay is closed from an effect, since composition itself must
    // not change state, and nothing else is composed.
    val vehicle = vm.activeVehicle ?: run { LaunchedEffect(Unit) { vm.setOverlay(null) }; return }
    // Null here means a new document is being added.
    val document = remember(documentId) { vm.documents.firstOrNull { it.id == documentId } }
    // Only the first 10 characters are parsed, so a trailing time part is ignored; unparseable
    // text leaves the date fields blank.
    val expiry = document?.expiresOn?.let { runCatching { LocalDate.parse(it.take(10)) }.getOrNull() }
    var kind by rememberSaveable { mutableStateOf(document?.kind ?: "registration") }
    var title by rememberSaveable { mutableStateOf(document?.title.orEmpty()) }
    var number by rememberSaveable { mutableStateOf(document?.number.orEmpty()) }
    var day by rememberSaveable { mutableStateOf(expiry?.dayOfMonth?.toString().orEmpty()) }
    var month by rememberSaveable { mutableStateOf(expiry?.monthValue?.toString().orEmpty()) }
    var year by rememberSaveable { mutableStateOf(expiry?.year?.toString().orEmpty()) }
    var confirmDelete by rememberSaveable { mutableStateOf(false) }
    val focusManager = rememberHideKeyboard()
    // All three fields blank means "no expiry" and counts as valid; any partly filled or
    // unresolvable date makes the form invalid.
    val noExpiry = day.isBlank() && month.isBlank() && year.isBlank()
    val resolvedExpiry = if (noExpiry) null else CarDocument.dateOf(day, month, year)
    val expiryValid = noExpiry || resolvedExpiry != null

    fun digits(s: String, maxLength: Int) = CarDocument.digitsOnly(s, maxLength)

    OverlayScaffold(stringResource(if (document == null) R.string.doc_add else R.string.doc_edit), { vm.setOverlay(Overlay.Documents) }) {
        Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {

            OdoCard(modifier = Modifier.weight(1f).fillMaxHeight()) {
                editDocumentLeftCard(kind, { kind = it }, document, title, { title = it }, number, { number = it }, this)
            }

            OdoCard(modifier = Modifier.weight(1.1f).fillMaxHeight()) {
                // Input is cut to digits only: two for day and month, four for year.
                editDocumentRightCard(expiryValid, day, { day = digits(it, 2) }, month, { month = digits(it, 2) }, year, { year = digits(it, 4) }, { focusManager() }, noExpiry, vehicle, resolvedExpiry, kind, document, { confirmDelete = true }, vm, title, number, this)
            }
        }
    }

    // Deleting is only offered for an existing document, and afterwards returns to the documents
    // list.
    if (confirmDelete && document != null) ConfirmDialog(stringResource(R.string.doc_delete_confirm), {
        vm.deleteDocument(document.id); confirmDelete = false; vm.setOverlay(Overlay.Documents)
    }, { confirmDelete = false })
}
