package app.veltanor.car.data

import app.veltanor.car.core.CatalogSyncResult
import app.veltanor.car.data.SyncReport
import app.veltanor.car.ui.AppViewModel

/** What a full sync did: [ok] when the server answered, the catalog step's result, the first error code. */
class SyncReport(val ok: Boolean, val catalog: CatalogSyncResult?, val error: String?)

/**
 * Any failure in syncAll is swallowed and returned as null.
 */
suspend fun syncReport(model: AppViewModel): SyncReport? =
    runCatching { model.repo.syncAll() }.getOrNull()
