/*
 * Builds a health report from a SignalSnapshot: each group in ORDER becomes one row, gathering its
 * active rule ids from VehicleRules and, for fault codes, the snapshot's normalized codes. The
 * group's access level then picks the row state, and only a granted group can be OK or ATTENTION.
 * The counters summarize those rows.
 */
package app.veltanor.car.core

/**
 * Health scan report built from a snapshot, one row per signal group.
 * Each row's state is a [ScanState].
 */
class ScanReport(val lines: List<ScanLine>) {

    val attention: Int get() = lines.count { it.state == ScanState.ATTENTION }
    /**
     * Counts rows of granted groups; NEEDS_CONSENT and NOT_REPORTED rows fall in none of the three
     * counters.
     */
    val readable: Int get() = lines.count { it.state == ScanState.OK || it.state == ScanState.ATTENTION }
    val locked: Int get() = lines.count { it.state == ScanState.LOCKED }

    companion object {
        /** Row order of the report. */
        private val ORDER = listOf(
            SignalGroup.FAULT_CODES, SignalGroup.ENERGY, SignalGroup.TIRES,
            SignalGroup.ENGINE, SignalGroup.ODOMETER,
        )

        fun build(s: SignalSnapshot): ScanReport {
            val active = VehicleRules.active(s).keys

            val lines = ORDER.map { group ->
                // Active rule ids that belong to this group.
                val signals = when (group) {
                    // ODOMETER and FAULT_CODES match no rule id here; fault codes come from the
                    // snapshot instead.
                    SignalGroup.TIRES -> active.filter { it == "tire_pressure_low" }
                    SignalGroup.ENERGY -> active.filter { it == "fuel_low" || it == "battery_low" }
                    SignalGroup.ENGINE -> active.filter { it == "oil_level_low" || it == "oil_level_critical" }
                    else -> emptyList()
                }
                val codes = if (group == SignalGroup.FAULT_CODES)
                    // Example: faults " p0300", "P0300" and "" yield the single code "P0300".
                    s.faults.map { it.code.trim().uppercase() }.filter { it.isNotEmpty() }.distinct()
                else emptyList()

                // Access decides first: a locked group stays LOCKED even with active rules or
                // codes.
                val state = when (s.access(group)) {
                    SignalAccess.NEEDS_MANUFACTURER -> ScanState.LOCKED
                    SignalAccess.NEEDS_DRIVER_CONSENT -> ScanState.NEEDS_CONSENT
                    SignalAccess.NOT_REPORTED -> ScanState.NOT_REPORTED
                    SignalAccess.GRANTED ->
                        if (signals.isEmpty() && codes.isEmpty()) ScanState.OK
                        else ScanState.ATTENTION
                }
                ScanLine(
                    group, state,
                    signals = if (state == ScanState.ATTENTION) signals else emptyList(),
                    codes = if (state == ScanState.ATTENTION) codes else emptyList(),
                )
            }
            return ScanReport(lines)
        }
    }
}
