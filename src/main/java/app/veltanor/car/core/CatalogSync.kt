/*
 * Runs one catalog pull: a conditional manifest GET, contract and schema checks, a bundle download
 * only when the revision or hash differs from the cached manifest, then hash-checked downloads of
 * any missing assets. Storage is written only after each check passes. Assets are cached as they
 * arrive, and the manifest, bundle and ETag are activated last. An IOException from the transport
 * or storage becomes Failed("network") rather than propagating.
 */
package app.veltanor.car.core

import java.io.IOException
import java.security.MessageDigest

/**
 * Pulls the catalog from an veltanor server, verifies integrity, and
 * activates it. Stateless apart from the [CatalogStorage].
 */
class CatalogSync(
    private val http: HttpTransport,
    private val serverUrl: String,
    private val storage: CatalogStorage,
    private val baseHeaders: Map<String, String> = emptyMap(),
    private val clientContract: Int = 1,
    private val supportedSchema: Int = 1,
) {
    private fun absolute(pathOrUrl: String): String =
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
            pathOrUrl
        } else {
            serverUrl.trimEnd('/') + "/" + pathOrUrl.trimStart('/')
        }

    fun sync(): CatalogSyncResult { return try {
        // Do we have a usable cached catalog? If not, ignore any ETag.
        val cachedBundle = storage.activeBundleRaw()
        val hasCachedBundle = cachedBundle != null

        val headers = HashMap(baseHeaders)
        headers["Accept"] = "application/json"
        // The ETag is sent only when a cached bundle exists, so a 304 can never leave the client
        // with no catalog.
        if (hasCachedBundle) storage.activeEtag()?.let { headers["If-None-Match"] = it }

        val manifestResp = http.request("GET", absolute("/api/v1/catalog/manifest"), headers, null)

        // A 304 without a cached bundle falls through to the non-200 check and fails as
        // manifest_http_304.
        if (manifestResp.code == 304 && hasCachedBundle) {
            return CatalogSyncResult.NotModified
        }
        if (manifestResp.code != 200) {
            return CatalogSyncResult.Failed("manifest_http_${manifestResp.code}")
        }

        val rawManifest = manifestResp.text()
        // The return inside getOrElse exits sync itself, not just the lambda.
        val manifest = runCatching { Manifest.parse(rawManifest) }.getOrElse {
            return CatalogSyncResult.Failed("manifest_invalid")
        }

        // These checks come before any download, so an incompatible manifest leaves storage
        // untouched.
        if (manifest.minClientContract > clientContract) {
            return CatalogSyncResult.ClientTooOld(manifest.minClientContract)
        }
        if (manifest.schemaVersion > supportedSchema) {
            return CatalogSyncResult.SchemaTooNew(manifest.schemaVersion)
        }

        // Does the bundle itself need to be (re)fetched?
        val cachedManifest = storage.activeManifestRaw()?.let {
            // An unreadable cached manifest counts as absent, which forces a bundle download.
            runCatching { Manifest.parse(it) }.getOrNull()
        }
        val needBundle = cachedManifest == null ||
            cachedManifest.revision != manifest.revision ||
            cachedManifest.bundleSha256 != manifest.bundleSha256

        var newBundleBytes: ByteArray? = null
        if (needBundle) {
            val bundleResp = http.request(
                "GET", absolute(manifest.bundleUrl),
                baseHeaders + ("Accept" to "application/json"), null,
            )
            if (bundleResp.code != 200) {
                return CatalogSyncResult.Failed("bundle_http_${bundleResp.code}")
            }
            // The hash covers the raw bytes before parsing. sha256Hex yields lowercase hex and the
            // comparison is exact, so the manifest hash must be lowercase to match.
            if (sha256Hex(bundleResp.body) != manifest.bundleSha256) {
                return CatalogSyncResult.Failed("bundle_hash_mismatch")
            }
            // Validate fully before anything becomes active.
            val bundle = runCatching { Catalog.parse(bundleResp.text()) }.getOrElse {
                return CatalogSyncResult.Failed("bundle_invalid")
            }
            // This ties the downloaded bundle to the manifest that will be stored beside it.
            if (bundle.revision != manifest.revision) {
                return CatalogSyncResult.Failed("bundle_revision_mismatch")
            }
            if (bundle.schemaVersion > supportedSchema) {
                return CatalogSyncResult.SchemaTooNew(bundle.schemaVersion)
            }
            newBundleBytes = bundleResp.body
        }

        // Fetch + cache any assets we don't already have (verified).
        for (ref in manifest.assets) {
            // Assets are stored one by one, so a later failure keeps the ones already fetched.
            // hasAsset skips them on the next sync.
            if (!storage.hasAsset(ref.sha256)) {
                val r = http.request("GET", absolute(ref.url), baseHeaders, null)
                if (r.code != 200) return CatalogSyncResult.Failed("asset_http_${r.code}")
                if (sha256Hex(r.body) != ref.sha256) {
                    return CatalogSyncResult.Failed("asset_hash_mismatch")
                }
                storage.putAsset(ref.sha256, r.body)
            }
        }

        // The ETag is refreshed even when only assets changed, so the next If-None-Match matches
        // this manifest.
        val newEtag = manifestResp.header("ETag")
        return if (newBundleBytes != null) {
            storage.activate(rawManifest, newBundleBytes, newEtag)
            CatalogSyncResult.Updated(manifest.revision)
        } else {
            // The new manifest text is not stored here. Only the ETag changes, and the result is
            // NotModified even if assets were downloaded.
            storage.updateEtag(newEtag)
            CatalogSyncResult.NotModified
        }
    } catch (e: IOException) {
        CatalogSyncResult.Failed("network")
    } }
}

fun sha256Hex(bytes: ByteArray): String {
    val d = MessageDigest.getInstance("SHA-256").digest(bytes)
    // Each byte becomes two lowercase hex digits, e.g. 0x0A gives "0a", so the digest is always 64
    // characters.
    return d.joinToString("") { "%02x".format(it) }
}
