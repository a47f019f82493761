/*
 * Turns a manifest JSON string into a Manifest, where a missing revision, bundle, bundle url or
 * bundle sha256 throws and the optional fields fall back to null, defaults or an empty list. Asset
 * lookup by id is a linear scan of the parsed list.
 */
package app.veltanor.car.core

import org.json.JSONObject

/** The manifest fields the client uses. Unknown fields are ignored. */
data class Manifest(
    val revision: Int,
    val schemaVersion: Int,
    val minClientContract: Int,
    val publishedAt: String?,
    val bundleUrl: String,
    val bundleSha256: String,
    val assets: List<AssetRef>,
) {
    /**
     * Returns the first asset with that id, so a duplicate id hides later entries; gives null when
     * none matches.
     */
    fun asset(id: String): AssetRef? = assets.firstOrNull { it.id == id }

    companion object {
        fun parse(raw: String): Manifest {
            val o = JSONObject(raw)
            // A missing or non-object "bundle" throws a JSONException, failing the whole parse.
            val bundle = o.getJSONObject("bundle")
            return Manifest(
                revision = o.getInt("revision"),
                schemaVersion = o.int("schemaVersion") ?: 1,
                minClientContract = o.int("minClientContract") ?: 1,
                publishedAt = o.str("publishedAt"),
                bundleUrl = bundle.getString("url"),
                bundleSha256 = bundle.getString("sha256").lowercase(),
                // Assets missing an id, url or sha256 are skipped.
                assets = o.arr("assets")?.objects()?.mapNotNull {
                    val id = it.str("id") ?: return@mapNotNull null
                    val url = it.str("url") ?: return@mapNotNull null
                    // The asset hash is lowercased like the bundle hash, so every stored hash has
                    // one case.
                    val sha = it.str("sha256")?.lowercase() ?: return@mapNotNull null
                    AssetRef(id, url, sha, it.long("bytes"), it.str("mime"), it.str("kind"))
                } ?: emptyList(),
            )
        }
    }
}
