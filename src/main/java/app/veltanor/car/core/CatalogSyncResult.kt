package app.veltanor.car.core

/** Outcome of a catalog sync. */
sealed class CatalogSyncResult {
    /** A newer catalog was fetched, verified, and activated. */
    data class Updated(val revision: Int) : CatalogSyncResult()
    /** 304 or unchanged bundle — keep using the active catalog. */
    object NotModified : CatalogSyncResult()
    /** Server requires a newer app. Keep the current catalog. */
    data class ClientTooOld(val required: Int) : CatalogSyncResult()
    /** Catalog uses a newer schema version. Keep the current catalog. */
    data class SchemaTooNew(val schema: Int) : CatalogSyncResult()
    /** Fetch/verify failed; the previous active catalog is untouched. */
    data class Failed(val reason: String) : CatalogSyncResult()

    val keptPrevious: Boolean
        get() = this !is Updated
    val isSuccess: Boolean
        get() = this is Updated || this is NotModified
}
