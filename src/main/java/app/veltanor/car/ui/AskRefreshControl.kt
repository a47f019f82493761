/*
 * Passes a control refresh to the repository; unlike the Result-returning helpers, it lets
 * exceptions reach the caller.
 */
package app.veltanor.car.ui

suspend fun AppViewModel.askRefreshControl(): Boolean = repo.refreshControl()
