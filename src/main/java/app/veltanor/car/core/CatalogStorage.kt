package app.veltanor.car.core

import java.io.File
import java.io.IOException

/** Storage seam for the sync, used by [CatalogSync]. */
interface CatalogStorage {
    /** Raw manifest text currently active, or null. */
    fun activeManifestRaw(): String?
    /** Raw catalog bundle text currently active, or null. */
    fun activeBundleRaw(): String?
    /** ETag from the last successful manifest fetch, or null. */
    fun activeEtag(): String?
    /** Activate a verified manifest + bundle and remember its ETag. */
    @Throws(IOException::class)
    fun activate(manifestRaw: String, bundleRaw: ByteArray, etag: String?)
    /** Replace only the remembered ETag (bundle unchanged). */
    fun updateEtag(etag: String?)
    /** True if an asset with this sha256 is already cached. */
    fun hasAsset(sha256: String): Boolean
    /** Cache verified asset bytes. */
    @Throws(IOException::class)
    fun putAsset(sha256: String, bytes: ByteArray)
    /** Cached asset file for this sha256. */
    fun assetFile(sha256: String): File?
}
