/*
 * Turns one vehicle snapshot into head-unit events by diffing it against the last committed state.
 * It returns those events together with the state to commit next. A reading is sent when a value
 * moved by its step or the reading interval has elapsed. A rule alert opens once per rule and
 * clears only when the rule can be judged and is no longer active. Stored fault codes open and
 * clear by code, and only while fault-code access is granted. The caller must commit the returned
 * state, or the next pass diffs against stale values.
 */
package app.veltanor.car.core

import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.math.abs

object SignalPlanner {

    /**
     * The steps use each signal's unit: percent points for fuel and charge, kilometres for range
     * and odometer.
     */
    const val PERCENT_STEP = 1.0
    const val RANGE_STEP_KM = 5.0
    const val ODOMETER_STEP_KM = 1.0
    /**
     * Fifteen minutes: while any reading value is present, a reading goes out at least this often
     * even if nothing moved.
     */
    const val READING_EVERY_MS = 15L * 60_000

    /**
     * Diffs a snapshot against the committed state. Pure: it only returns the events
     * and the next state.
     */
    fun plan(state: SignalState, signals: SignalSnapshot): SignalPlan {
        // The event time is the snapshot time cut to whole seconds as an ISO-8601 instant, so a
        // readAtMs ending in 999 loses those milliseconds.
        val at = Instant.ofEpochMilli(signals.readAtMs)
            .truncatedTo(ChronoUnit.SECONDS).toString()
        val events = mutableListOf<HeadUnitEvent>()
        var s = state

        // Without fuel, charge, range or odometer, no reading is sent, even after the interval has
        // elapsed.
        val hasReading = signals.fuelPercent != null || signals.socPercent != null ||
                signals.rangeKm != null || signals.odometerKm != null
        // Example: last range 300.0 and new 296.0 differ by 4.0, which is below 5.0, so range
        // alone sends nothing, while 295.0 would. A null new value never counts as movement.
        val shouldSend = moved(signals.fuelPercent, s.lastFuel, PERCENT_STEP) ||
                moved(signals.socPercent, s.lastSoc, PERCENT_STEP) ||
                moved(signals.rangeKm, s.lastRange, RANGE_STEP_KM) ||
                moved(signals.odometerKm, s.lastOdometer, ODOMETER_STEP_KM) ||
                (signals.readAtMs - s.lastReadingAtMs >= READING_EVERY_MS)
        if (hasReading && shouldSend) {
            events += HeadUnitEvent(
                eventKey = "reading:${signals.readAtMs}", type = "reading", measuredAt = at,
                fuelPercent = signals.fuelPercent, socPercent = signals.socPercent,
                rangeKm = signals.rangeKm, odometerKm = signals.odometerKm,
                emulator = signals.emulator,
            )
            // All four last values are overwritten, nulls included, so a signal that returns after
            // a gap counts as moved.
            s = s.copy(
                lastFuel = signals.fuelPercent, lastSoc = signals.socPercent,
                lastRange = signals.rangeKm, lastOdometer = signals.odometerKm,
                lastReadingAtMs = signals.readAtMs,
            )
        }

        val active = VehicleRules.active(signals)
        val open = s.open.toMutableMap()
        // Only rules not already open get an event, so a rule that stays active produces one
        // alert, keyed by rule and first snapshot time.
        for ((rule, observation) in active) {
            if (rule !in open) {
                val id = "$rule:${signals.readAtMs}"
                events += HeadUnitEvent(id, "alert", signal = rule,
                    rawText = observation, measuredAt = at, emulator = signals.emulator)
                open[rule] = id
            }
        }
        for ((rule, alertId) in s.open) {
            // A rule whose inputs stopped arriving is neither green nor red; it stays
            // open. Only a genuine judgement clears an alert.
            if (rule !in active && canJudge(rule, signals)) {
                // The cleared event's key is the alert key plus a suffix, and clearedEventKey
                // links it back to that alert.
                events += HeadUnitEvent(
                    "$alertId:cleared", "cleared", clearedEventKey = alertId, measuredAt = at,
                    emulator = signals.emulator,
                )
                open.remove(rule)
            }
        }
        s = s.copy(open = open)

        val faults = s.faults.toMutableMap()
        if (signals.access(SignalGroup.FAULT_CODES) == SignalAccess.GRANTED) {
            // Codes are trimmed and upper-cased, so " ab12" and "AB12" are one fault. Blank codes
            // are dropped, and for duplicates associateBy keeps the last.
            val stored = signals.faults.associateBy { it.code.trim().uppercase() }
                .filterKeys { it.isNotEmpty() }
            for ((code, fault) in stored) {
                if (code !in faults) {
                    // The key carries the fault timestamp, so a code that clears and later returns
                    // with a new timestamp gets a new key.
                    val id = "dtc:$code:${fault.timestamp}"
                    events += HeadUnitEvent(id, "dtc", code = code,
                        codeStatus = "stored",
                        rawText = "freeze frame ${fault.timestamp}",
                        measuredAt = at,
                        emulator = signals.emulator)
                    faults[code] = id
                }
            }
            // A code missing from the granted list clears here. Because this runs only under
            // access, a denied pass clears nothing.
            for ((code, alertId) in s.faults) {
                if (code !in stored) {
                    events += HeadUnitEvent(
                        "$alertId:cleared", "cleared", clearedEventKey = alertId, measuredAt = at,
                        emulator = signals.emulator,
                    )
                    faults.remove(code)
                }
            }
        }
        // Without fault-code access, the stored faults are kept as they were.

        return SignalPlan(events, s.copy(faults = faults))
    }

    /**
     * Whether a rule's inputs were actually present this pass. Without this, an alert
     * for an absent signal would be cleared without a real judgement.
     */
    private fun canJudge(rule: String, signals: SignalSnapshot): Boolean = when (rule) {
        "oil_level_low", "oil_level_critical" -> signals.oilLevel != null
        "tire_pressure_low" ->
            signals.tirePressuresKpa.isNotEmpty() && signals.tireMinimumKpa.isNotEmpty()
        "fuel_low" -> signals.fuelLowFlag != null
        "battery_low" -> signals.socPercent != null
        else -> false
    }

    /**
     * A null last value with a present new one counts as movement. The step is inclusive, so a
     * change of exactly 1.0 percent point counts.
     */
    private fun moved(value: Double?, last: Double?, step: Double): Boolean =
        value != null && (last == null || abs(value - last) >= step)
}
