package app.veltanor.car.data

import app.veltanor.car.data.SyncReport

/**
 * Any failure in syncAll is swallowed and returned as null.
 */
suspend fun syncReport(model: AppViewModel): SyncReport? =
    runCatching { model.repo.syncAll() }.getOrNull()
