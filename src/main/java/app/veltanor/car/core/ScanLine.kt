package app.veltanor.car.core

/**
 * signals and codes stay empty unless the state is ATTENTION.
 */
class ScanLine(
    val group: SignalGroup,
    val state: ScanState,
    /** Ids of the active rules behind this row. */
    val signals: List<String> = emptyList(),
    /** Trimmed, upper-cased fault codes. */
    val codes: List<String> = emptyList(),
)
