/*
 * Saves an expense through the repository, catching any exception into a failed Result.
 */
package app.veltanor.car.data

import app.veltanor.car.ui.AppViewModel

import app.veltanor.car.core.Expense

suspend fun saveExpense(model: AppViewModel, expense: Expense): Result<Unit> =
    runCatching {
        model.repo.saveExpense(expense)
        Unit
    }
