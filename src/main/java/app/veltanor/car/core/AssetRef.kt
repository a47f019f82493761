package app.veltanor.car.core

/** A remote asset: its id, download url, SHA-256 digest and optional size, MIME type and kind. */
data class AssetRef(
    val id: String, val url: String, val sha256: String, val bytes: Long?, val mime: String?, val kind: String?,
)
