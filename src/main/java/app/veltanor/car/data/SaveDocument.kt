/*
 * Saves a document through the repository and reports any exception as a failed Result.
 */
package app.veltanor.car.data

import app.veltanor.car.ui.AppViewModel

import app.veltanor.car.core.CarDocument

suspend fun saveDocument(model: AppViewModel, document: CarDocument): Result<Unit> =
    runCatching {
        model.repo.saveDocument(document)
        // Discards saveDocument's return value so the block yields Unit.
        Unit
    }
