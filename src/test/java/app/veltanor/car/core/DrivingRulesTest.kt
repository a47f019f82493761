package app.veltanor.car.core

import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the driving restriction and the background notices rest on. */
class DrivingRulesTest {
    private fun mode(ux: Boolean?, gear: Int?, moving: Boolean? = null) = DrivingPolicy.decide(DrivingInputs(ux, gear, moving))

    @Test fun theCarsRestrictionsDecideFirstThenTheGearThenTheSpeed() {
        val full = ScreenMode.FULL
        val restricted = ScreenMode.RESTRICTED
        // The car's UX restrictions win over gear and speed either way.
        assertEquals(restricted, mode(true, DrivingPolicy.GEAR_PARK, false))
        assertEquals(full, mode(false, 8, true))
        // Restrictions unknown: a gear out of PARK restricts; PARK frees even while the speed says moving.
        assertEquals(restricted, mode(null, 8))
        assertEquals(full, mode(null, DrivingPolicy.GEAR_PARK, true))
        // Nothing from the car (a phone): the GPS speed decides; unknown speed leaves the screen free.
        assertEquals(restricted, mode(null, null, true))
        assertEquals(full, mode(null, null, false))
        assertEquals(full, mode(null, null, null))
    }

    private fun event(key: String, type: String, signal: String? = null, code: String? = null, cleared: String? = null) =
        HeadUnitEvent(eventKey = key, type = type, signal = signal, code = code, clearedEventKey = cleared, measuredAt = "2026-01-01T00:00:00Z")

    private fun shown(key: String, code: String, title: String) = CarEvent(
        HeadUnitOutbox.localId(key), 1, "alert", "vehicle", false, code, code, null, "screen_alert", null, "active", null,
        null, null, null, null,
        Explanation(null, null, code, "screen_alert", "check_soon", false, null, "en", null, title, null, null,
            emptyList(), null, null, null, null, null, null, null, null),
        "found",
    )

    @Test fun noticesGoOutForOpenWarningsAndClearedOnesAreWithdrawn() {
        val plan = AlertNotices.plan(
            listOf(
                event("reading:1", "reading"),
                event("tire_pressure_low:1", "alert", signal = "tire_pressure_low"),
                event("P0420:1", "dtc", code = "P0420"),
                // Opened and cleared in the same report: no notice, nothing to withdraw.
                event("oil_level_low:1", "alert", signal = "oil_level_low"),
                event("oil_level_low:1:cleared", "cleared", cleared = "oil_level_low:1"),
                // Cleared from an earlier report: its notice is withdrawn.
                event("fuel_low:0:cleared", "cleared", cleared = "fuel_low:0"),
            ),
            listOf(shown("tire_pressure_low:1", "VSTIRELOW", "Tire pressure low")),
        )
        assertEquals(
            listOf(
                AlertNotice("tire_pressure_low:1", "Tire pressure low", "VSTIRELOW", "check_soon"),
                // Without a shown event the notice has no title and keeps the event's own code.
                AlertNotice("P0420:1", null, "P0420", null),
            ),
            plan.post,
        )
        assertEquals(listOf("fuel_low:0"), plan.cancel)
        // An alert that nothing explains is coded from its signal.
        assertEquals("VSFUELLOW", AlertNotices.plan(listOf(event("fuel_low:2", "alert", signal = "fuel_low")), emptyList()).post.single().code)
    }
}
