/*
 * Deletes a stored document, found by its vehicle id and document id, and reports any thrown error
 * as a failed Result.
 */
package app.veltanor.car.ui

import app.veltanor.car.core.CarDocument

suspend fun AppViewModel.deleteDocumentSafely(document: CarDocument): Result<Unit> = runCatching {
    repo.deleteDocument(document.vehicleId, document.id)
    Unit
}
