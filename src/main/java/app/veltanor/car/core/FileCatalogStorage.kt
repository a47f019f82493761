/*
 * Keeps the active catalog and its assets as plain files under root. Every read goes through
 * activeDir, which follows the pointer file to a revision directory. A missing or empty pointer,
 * or a directory lacking bundle.json or manifest.json, reads as no catalog. activate writes all
 * revision files before renaming the pointer, so readers never see a half-written revision.
 */
package app.veltanor.car.core

import java.io.File
import java.io.IOException

/**
 * File-backed [CatalogStorage]. Each activation writes a new `rev-<n>` directory and
 * rename-flips a `current` pointer file to it, then removes older revisions; assets are
 * files named by their sha256 under `assets`.
 */
class FileCatalogStorage(private val root: File) : CatalogStorage {

    private val assets = File(root, "assets")
    private val pointer = File(root, "current")

    private fun activeDir(): File? {
        // A pointer that can't be read yields null instead of throwing; trim drops surrounding
        // whitespace around the revision name.
        val rev = runCatching { pointer.readText().trim() }.getOrNull().takeUnless { it.isNullOrEmpty() }
            ?: return null
        val dir = File(root, rev)
        return dir.takeIf { File(it, "bundle.json").isFile && File(it, "manifest.json").isFile }
    }

    override fun activeManifestRaw(): String? = activeDir()?.let { File(it, "manifest.json").readText() }

    override fun activeBundleRaw(): String? = activeDir()?.let { File(it, "bundle.json").readText() }

    /**
     * A null etag is stored as an empty file, which isBlank turns back into null here.
     */
    override fun activeEtag(): String? = activeDir()?.let { dir ->
        File(dir, "etag").takeIf { it.isFile }?.readText()?.takeUnless { it.isBlank() }
    }

    override fun hasAsset(sha256: String): Boolean = File(assets, sha256).isFile

    override fun assetFile(sha256: String): File? = File(assets, sha256).takeIf { it.isFile }

    @Throws(IOException::class)
    override fun putAsset(sha256: String, bytes: ByteArray) {
        assets.mkdirs()
        val temp = File(assets, "$sha256.tmp")
        temp.writeBytes(bytes)
        // renameTo signals failure by returning false, not by throwing; the .tmp file is left in
        // place.
        if (!temp.renameTo(File(assets, sha256))) {
            throw IOException("cannot store asset")
        }
    }

    @Throws(IOException::class)
    override fun activate(manifestRaw: String, bundleRaw: ByteArray, etag: String?) {
        root.mkdirs()
        val revName = "rev-${System.nanoTime()}"
        val dir = File(root, revName)
        // mkdirs returns false if the directory already exists, so a repeated nanoTime name fails
        // here rather than overwriting a revision.
        if (!dir.mkdirs()) throw IOException("cannot create catalog dir")
        File(dir, "manifest.json").writeText(manifestRaw)
        File(dir, "bundle.json").writeBytes(bundleRaw)
        File(dir, "etag").writeText(etag ?: "")
        val temp = File(root, "current.tmp")
        temp.writeText(revName)
        if (!temp.renameTo(pointer)) throw IOException("cannot activate catalog")
        // Old revisions are removed only after the pointer flip; failed deletes are ignored.
        root.listFiles()
            ?.filter { it.isDirectory && it.name.startsWith("rev-") && it.name != revName }
            ?.forEach { it.deleteRecursively() }
    }

    override fun updateEtag(etag: String?) {
        // With no active revision, the etag is not written.
        activeDir()?.let { File(it, "etag").writeText(etag ?: "") }
    }
}
