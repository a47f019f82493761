package app.veltanor.car.core

/** Resolved definition strings for one entry. */
data class DefText(
    val title: String?,
    val meaning: String?,
    val proves: String?,
    val causes: List<String>,
    val manual: String?,
    val technician: String?,
    val translationStatus: String?,
    val steps: List<String> = emptyList(),
)
