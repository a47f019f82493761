/*
 * Fetches the notification list from the repository and wraps any thrown error in a failed Result
 * instead of throwing it.
 */
package app.veltanor.car.ui

import app.veltanor.car.core.InboxItem

suspend fun AppViewModel.loadInboxSafely(): Result<List<InboxItem>> = runCatching { repo.notifications() }
