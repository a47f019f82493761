/*
 * Checks the vehicle signal rules, the planner that turns successive snapshots into reading,
 * alert, stored-fault and cleared events, and the bounded outbox that holds events and shows them
 * before the server answers. Each test builds snapshots through snap, so a case states only the
 * fields it changes. The planner tests pass each result's state into the next plan call, because
 * that state carries the open alerts the later snapshots are judged against.
 */
package app.veltanor.car.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SignalRulesTest {
    /**
     * Builds a snapshot with emulator off that grants exactly the listed signal groups, then
     * applies block with the snapshot as receiver so a test can adjust fields with copy. With no
     * groups the access map is empty, which is how the fault test withholds fault-code access.
     */
    private fun snap(ms: Long, vararg access: SignalGroup, block: SignalSnapshot.() -> SignalSnapshot = { this }) =
        SignalSnapshot(ms, emulator = false, access = access.associateWith { SignalAccess.GRANTED }).block()

    @Test fun rulesFireOnEachLowSignalUnderItsOwnKey() {
        val s = snap(0) {
            // Battery at 10 of 100 Wh and wheel 1 at 180 kPa under its 200 kPa minimum are the low
            // cases. Wheel 2 at 230 kPa is above its minimum, so only wheel 1 appears in the tire
            // message.
            copy(fuelLowFlag = true, batteryWh = 10.0, batteryCapacityWh = 100.0, oilLevel = 1,
                tirePressuresKpa = mapOf(1 to 180.0, 2 to 230.0), tireMinimumKpa = mapOf(1 to 200.0, 2 to 200.0))
        }
        val active = VehicleRules.active(s)
        assertEquals(setOf("fuel_low", "battery_low", "tire_pressure_low", "oil_level_low"), active.keys)
        assertEquals("wheel 1: 180.0 kPa (min 200.0 kPa)", active["tire_pressure_low"])
        // The code table must hold five distinct values. At oil level 0, oil_level_critical must
        // be the last active key.
        assertEquals(5, VehicleRules.CODES.values.toSet().size)
        assertEquals("oil_level_critical", VehicleRules.active(s.copy(oilLevel = 0)).keys.last())
    }

    @Test fun plannerOpensAnAlertOnceAndClearsItOnlyOnAJudgement() {
        val low = snap(1_000) { copy(fuelLowFlag = true, fuelMl = 5_000.0, fuelCapacityMl = 50_000.0) }
        val first = SignalPlanner.plan(SignalState(), low)
        // The first plan for a low snapshot emits a reading and then the alert. The alert's key
        // joins the signal name to readAtMs, here fuel_low:1000.
        assertEquals(listOf("reading", "alert"), first.events.map { it.type })
        val alert = first.events[1]
        assertEquals("fuel_low:1000", alert.eventKey)

        // The same snapshot again: nothing new.
        assertTrue(SignalPlanner.plan(first.state, low.copy(readAtMs = 2_000)).events.isEmpty())
        // The flag no longer reported: no judgement, the alert stays open.
        val unknown = SignalPlanner.plan(first.state, low.copy(readAtMs = 3_000, fuelLowFlag = null))
        assertTrue(unknown.events.none { it.type == "cleared" })
        // The flag reported false: the alert clears.
        val fine = SignalPlanner.plan(first.state, low.copy(readAtMs = 4_000, fuelLowFlag = false))
        // The cleared event points back at the alert through clearedEventKey, and the planner's
        // open set must be empty afterwards.
        val cleared = fine.events.single { it.type == "cleared" }
        assertEquals(alert.eventKey, cleared.clearedEventKey)
        assertTrue(fine.state.open.isEmpty())
    }

    @Test fun storedFaultsNeedAccessAndClearWhenGone() {
        // The code arrives padded and in lower case. The planner must trim it, upper-case it to
        // P0420 and mark it stored.
        val withFault = snap(0, SignalGroup.FAULT_CODES) { copy(faults = listOf(StoredFault(" p0420 ", 7))) }
        val plan = SignalPlanner.plan(SignalState(), withFault)
        val dtc = plan.events.single()
        assertEquals("P0420" to "stored", dtc.code to dtc.codeStatus)
        // Without access the fault is kept; with access and no fault it clears.
        assertTrue(SignalPlanner.plan(plan.state, snap(1_000)).events.isEmpty())
        // snap(1_000) has an empty access map, so the fault list is not judged. Granting
        // FAULT_CODES with no faults is the absence that clears the stored fault.
        assertEquals("cleared", SignalPlanner.plan(plan.state, snap(1_000, SignalGroup.FAULT_CODES)).events.single().type)
    }

    @Test fun outboxKeepsItsBoundByDroppingReadingsFirstAndShowsProvisionalEvents() {
        val reading = HeadUnitEvent(eventKey = "reading:1", type = "reading", measuredAt = "2026-01-01T00:00:00Z", fuelPercent = 40.0)
        val alert = HeadUnitEvent(eventKey = "fuel_low:1", type = "alert", signal = "fuel_low", measuredAt = "2026-01-01T00:00:00Z")
        // Appending MAX alerts to a one-reading outbox exceeds the bound by one. The reading is
        // the entry dropped, and a JSON round trip must return the list unchanged.
        val full = HeadUnitOutbox.append(listOf(reading), List(HeadUnitOutbox.MAX) { alert.copy(eventKey = "a$it") })
        assertEquals(HeadUnitOutbox.MAX, full.size)
        assertTrue(full.none { it.type == "reading" })
        assertEquals(full, HeadUnitOutbox.parse(HeadUnitOutbox.toJson(full)))

        // An alert becomes a locally shown item whose id is local: plus its event key. The second
        // lambda is asked with kind screen_alert, and even when it returns null the shown code is
        // VSFUELLOW.
        val shown = HeadUnitOutbox.provisional(alert, { null }) { code, kind -> assertEquals("screen_alert", kind); null }!!
        assertEquals("local:fuel_low:1" to "VSFUELLOW", shown.id to shown.code)
        val clear = HeadUnitEvent(eventKey = "x", type = "cleared", clearedEventKey = "fuel_low:1", measuredAt = "2026-01-01T00:00:00Z")
        // A cleared event resolves its clearedEventKey through the first lambda to the server id.
        // A session event has no provisional form, so provisional returns null.
        assertEquals("srv-9", HeadUnitOutbox.provisional(clear, { if (it == "fuel_low:1") "srv-9" else null }) { _, _ -> null }!!.clearedEventId)
        assertNull(HeadUnitOutbox.provisional(clear.copy(type = "session"), { null }) { _, _ -> null })
    }
}
