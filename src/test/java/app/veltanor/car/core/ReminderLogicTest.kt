/*
 * Tests how reminders are ordered and how much of a service interval is left. sorted ranks by
 * state first, then by remaining km, then by remaining days. left gives the remaining share of the
 * interval, using km when there is a km interval and dates otherwise, and never goes below zero.
 */
package app.veltanor.car.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.time.LocalDate

class ReminderLogicTest {
    /**
     * Builds a reminder with the given state and remaining km or days, and a basis holding the
     * last service date and km.
     */
    private fun r(id: String, state: String?, km: Double? = null, days: Int? = null, dueKm: Double? = null,
                  lastKm: Double? = null, dueOn: String? = null, lastOn: String? = null) =
        Reminder(id, id, id, state ?: "?", dueKm, dueOn, km, days, ReminderBasis("plan", null, null, null, null, lastOn, lastKm))

    @Test fun mostUrgentFirstByStateThenKmThenDays() {
        val list = listOf(
            r("unknown", "later"), r("none", "no_baseline"), r("up", "upcoming", km = 50.0),
            r("soonDays", "due_soon", days = 3), r("soonKm", "due_soon", km = 900.0), r("soonNear", "due_soon", km = 100.0),
            r("over", "overdue", km = -200.0), r("overDays", "overdue", days = -40),
        )
        // over comes before overDays because km ranks before days, and among the due_soon items
        // the ones with 100 km and 900 km precede the one with only days.
        assertEquals(listOf("over", "overDays", "soonNear", "soonKm", "soonDays", "up", "none", "unknown"),
            ReminderLogic.sorted(list.shuffled()).map { it.id })
        assertEquals("over", ReminderLogic.next(list)?.id)
        assertEquals(ReminderTone.UNKNOWN, ReminderLogic.tone(null))
    }

    @Test fun intervalLeftPrefersKmThenDaysAndIsClamped() {
        val today = LocalDate.of(2026, 1, 1)
        // 2,500 km left of a 10,000 km interval gives 0.25.
        assertEquals(0.25f, ReminderLogic.left(r("a", "upcoming", km = 2500.0, dueKm = 15000.0, lastKm = 5000.0), today)!!, 1e-6f)
        assertEquals(0f, ReminderLogic.left(r("b", "overdue", km = -10.0, dueKm = 15000.0, lastKm = 5000.0), today)!!, 0f)
        // Without a km interval the days from the last service to the due date count.
        assertEquals(0.25f, ReminderLogic.left(r("c", "upcoming", dueOn = "2026-01-26", lastOn = "2025-10-18T08:00:00Z"), today)!!, 1e-6f)
        assertNull(ReminderLogic.left(r("d", "no_baseline", dueOn = "2026-01-26"), today))
        // The due km equals the last km, so there is no interval and the result is null.
        assertNull(ReminderLogic.left(r("e", "upcoming", km = 10.0, dueKm = 5000.0, lastKm = 5000.0), today))
    }
}
