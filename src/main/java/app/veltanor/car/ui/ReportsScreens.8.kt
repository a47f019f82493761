package app.veltanor.car.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import app.veltanor.car.R
import app.veltanor.car.core.Bidi
import app.veltanor.car.core.CarDocument

// Opens a tapped document: resumes a pending one, shows a stored file, or edits it.
private fun openDocument(vm: AppViewModel, document: CarDocument) {
    // Pending is checked before hasFile, so a pending document with a stored file still resumes
    // its pending flow instead of opening that file.
    when {
        document.pending ->
            if (document.hasStagedImage) {
                vm.setOverlay(
                    Overlay.RecognizeDocument(document.category.wire, document.id),
                )
            } else {
                // The form is blank apart from the category, current sequence and car code. Only
                // the pending document's id and staged-file flag are copied in, so none of its
                // other fields are prefilled.
                vm.setOverlay(
                    Overlay.EditDocument(
                        DocumentFormState.blankFor(
                            category = document.category,
                            sequence = vm.effectiveSequence,
                            carCode = vm.effectiveCarCode,
                        ).copy(
                            documentId = document.id,
                            documentHasFile = document.hasStagedFile,
                        ),
                    ),
                )
            }

        // Reached only when the document is not pending. A stored file opens directly, and a
        // document without one opens in the editor with its own fields.
        document.hasFile -> vm.openDocument(document.id)
        else -> vm.setOverlay(
            Overlay.EditDocument(
                DocumentFormState.fromDocument(document, vm::documentNameFor),
            ),
        )
    }
}

@Composable
fun DocumentsScreen(vm: AppViewModel) {
    // Closing the screen clears the overlay.
    OverlayScaffold(stringResource(R.string.doc_title), { vm.setOverlay(null) }, {
        // A null form state opens the editor for a new document.
        IconAction(
            path = "M21 12Q21 12.3 20.78 12.53Q20.55 12.75 20.25 12.75H12.75V20.25Q12.75 20.55 12.53 20.78Q12.3 21 12 21Q11.7 21 11.47 20.78Q11.25 20.55 11.25 20.25V12.75H3.75Q3.45 12.75 3.22 12.53Q3 12.3 3 12Q3 11.7 3.22 11.47Q3.45 11.25 3.75 11.25H11.25V3.75Q11.25 3.45 11.47 3.22Q11.7 3 12 3Q12.3 3 12.53 3.22Q12.75 3.45 12.75 3.75V11.25H20.25Q20.55 11.25 20.78 11.47Q21 11.7 21 12Z",
            label = stringResource(R.string.doc_add),
            onClick = { vm.setOverlay(Overlay.EditDocument(null)) },
            primary = true,
        )
    }) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Muted(stringResource(R.string.doc_intro), style = Type.body)
            // The empty state stands in for the list, and the loop below then renders nothing.
            if (vm.documents.isEmpty()) {
                EmptyState(
                    "M18.75 10.5Q18.75 10.8 18.53 11.03Q18.3 11.25 18 11.25H14.25Q13.95 11.25 13.72 11.03Q13.5 10.8 13.5 10.5Q13.5 10.2 13.72 9.97Q13.95 9.75 14.25 9.75H18Q18.3 9.75 18.53 9.97Q18.75 10.2 18.75 10.5ZM18 12.75H14.25Q13.95 12.75 13.72 12.97Q13.5 13.2 13.5 13.5Q13.5 13.8 13.72 14.03Q13.95 14.25 14.25 14.25H18Q18.3 14.25 18.53 14.03Q18.75 13.8 18.75 13.5Q18.75 13.2 18.53 12.97Q18.3 12.75 18 12.75ZM21.75 5.25V18.75Q21.75 19.38 21.32 19.82Q20.88 20.25 20.25 20.25H3.75Q3.12 20.25 2.68 19.82Q2.25 19.38 2.25 18.75V5.25Q2.25 4.62 2.68 4.18Q3.12 3.75 3.75 3.75H20.25Q20.88 3.75 21.32 4.18Q21.75 4.62 21.75 5.25ZM20.25 18.75V5.25H3.75V18.75ZM12.73 15.56Q12.73 15.61 12.74 15.66Q12.75 15.7 12.75 15.75Q12.75 16.05 12.53 16.28Q12.3 16.5 12 16.5Q11.74 16.5 11.54 16.34Q11.34 16.17 11.27 15.94Q11.09 15.21 10.44 14.73Q9.8 14.25 9 14.25Q8.2 14.25 7.56 14.73Q6.91 15.21 6.73 15.94Q6.66 16.17 6.46 16.34Q6.26 16.5 6 16.5Q5.7 16.5 5.47 16.28Q5.25 16.05 5.25 15.75Q5.25 15.7 5.25 15.66Q5.25 15.61 5.27 15.56Q5.46 14.86 5.88 14.31Q6.3 13.76 6.87 13.38H6.89Q6.47 12.96 6.23 12.41Q6 11.86 6 11.25Q6 10.01 6.88 9.13Q7.76 8.25 9 8.25Q10.24 8.25 11.12 9.13Q12 10.01 12 11.25Q12 11.86 11.77 12.41Q11.53 12.96 11.11 13.38Q11.7 13.76 12.12 14.31Q12.54 14.86 12.73 15.54V15.56ZM9 12.75Q9.63 12.75 10.07 12.32Q10.5 11.88 10.5 11.25Q10.5 10.62 10.07 10.18Q9.63 9.75 9 9.75Q8.37 9.75 7.93 10.18Q7.5 10.62 7.5 11.25Q7.5 11.88 7.93 12.32Q8.37 12.75 9 12.75Z",
                    stringResource(R.string.doc_empty),
                )
            }

            vm.documents.forEach { document ->
                OdoCard(
                    Modifier.fillMaxWidth(),
                    onClick = { openDocument(vm, document) },
                    padding = PaddingValues(22.dp, 14.dp),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        LeadingIcon("M18.75 10.5Q18.75 10.8 18.53 11.03Q18.3 11.25 18 11.25H14.25Q13.95 11.25 13.72 11.03Q13.5 10.8 13.5 10.5Q13.5 10.2 13.72 9.97Q13.95 9.75 14.25 9.75H18Q18.3 9.75 18.53 9.97Q18.75 10.2 18.75 10.5ZM18 12.75H14.25Q13.95 12.75 13.72 12.97Q13.5 13.2 13.5 13.5Q13.5 13.8 13.72 14.03Q13.95 14.25 14.25 14.25H18Q18.3 14.25 18.53 14.03Q18.75 13.8 18.75 13.5Q18.75 13.2 18.53 12.97Q18.3 12.75 18 12.75ZM21.75 5.25V18.75Q21.75 19.38 21.32 19.82Q20.88 20.25 20.25 20.25H3.75Q3.12 20.25 2.68 19.82Q2.25 19.38 2.25 18.75V5.25Q2.25 4.62 2.68 4.18Q3.12 3.75 3.75 3.75H20.25Q20.88 3.75 21.32 4.18Q21.75 4.62 21.75 5.25ZM20.25 18.75V5.25H3.75V18.75ZM12.73 15.56Q12.73 15.61 12.74 15.66Q12.75 15.7 12.75 15.75Q12.75 16.05 12.53 16.28Q12.3 16.5 12 16.5Q11.74 16.5 11.54 16.34Q11.34 16.17 11.27 15.94Q11.09 15.21 10.44 14.73Q9.8 14.25 9 14.25Q8.2 14.25 7.56 14.73Q6.91 15.21 6.73 15.94Q6.66 16.17 6.46 16.34Q6.26 16.5 6 16.5Q5.7 16.5 5.47 16.28Q5.25 16.05 5.25 15.75Q5.25 15.7 5.25 15.66Q5.25 15.61 5.27 15.56Q5.46 14.86 5.88 14.31Q6.3 13.76 6.87 13.38H6.89Q6.47 12.96 6.23 12.41Q6 11.86 6 11.25Q6 10.01 6.88 9.13Q7.76 8.25 9 8.25Q10.24 8.25 11.12 9.13Q12 10.01 12 11.25Q12 11.86 11.77 12.41Q11.53 12.96 11.11 13.38Q11.7 13.76 12.12 14.31Q12.54 14.86 12.73 15.54V15.56ZM9 12.75Q9.63 12.75 10.07 12.32Q10.5 11.88 10.5 11.25Q10.5 10.62 10.07 10.18Q9.63 9.75 9 9.75Q8.37 9.75 7.93 10.18Q7.5 10.62 7.5 11.25Q7.5 11.88 7.93 12.32Q8.37 12.75 9 12.75Z")
                        // The weight gives this column the width left in the row, so the badge
                        // stays at the trailing edge.
                        Column(
                            Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                        ) {
                            // One line keeps long names from changing the card height.
                            Text(
                                text = documentName(document),
                                maxLines = 1,
                                style = Type.body,
                            )
                            // listOfNotNull drops whichever parts are absent: no expiry, a blank
                            // or missing number, or not pending. If none apply, the muted line has
                            // no text.
                            val details = listOfNotNull(
                                document.expiresOn?.let { expiresOn ->
                                    val date = Fmt.date(expiresOn)
                                    // When Fmt.date returns null, the raw expiresOn value is shown
                                    // unformatted.
                                    stringResource(R.string.doc_expires_on, date ?: expiresOn)
                                },
                                document.number?.takeIf { it.isNotBlank() }?.let(Bidi::ltr),
                                if (document.pending) stringResource(R.string.log_pending) else null,
                            )
                            // The parts appear in a fixed order: expiry, then number, then
                            // pending.
                            Muted(details.joinToString(" · "))
                        }
                        DocStatusBadge(document)
                    }
                }
            }
        }
    }
}
