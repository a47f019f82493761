package app.veltanor.car.core

/** Pure domain value for a capability — no networking types here. */
data class Capability(
    val key: String,
    val status: String,
    /** Always present. */
    val reason: Map<String, String>,
    val verifiedAt: String?,
    val sourceTitle: String?,
    val sourceUrl: String?,
)
