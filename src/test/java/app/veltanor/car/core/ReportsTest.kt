/*
 * Covers parsing and report rules: version comparison and the remote app control, the watch list,
 * per-currency spending, fuel consumption and reminder parsing. Each test feeds literal data
 * straight into one object's parse or build method and checks the result.
 */
package app.veltanor.car.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

class ReportsTest {
    /**
     * Builds an oil service record with an amount, a currency and an optional km; every other
     * field is empty.
     */
    private fun record(id: String, on: String, amount: Double?, currency: String?, km: Double? = null) =
        ServiceRecord(id, "v", on, km, "oil", null, null, null, amount, currency, emptyList(), null, null, null,
            emptyList(), false, 1, null, null, null)

    @Test fun versionCompareDrivesTheForcedUpdate() {
        // Segments compare as numbers, so 10 is above 4.
        assertTrue(Versions.older("0.1.4", "0.1.10"))
        assertFalse(Versions.older("1.0.0", "0.9.9"))
        assertFalse(Versions.older("1.0", "2.0.0"))
        val control = AppControl.parse("""{"min":{"car":"0.2.0"},"store":{"car":"https://s.example/app"},"off":["walkie"],"order":["c","a"]}""")
        // The suffix after the dash is ignored, and 0.1.4 is below the 0.2.0 minimum, so the
        // minimum is returned.
        assertEquals("0.2.0", control.mustUpdateTo("0.1.4-debug-1"))
        assertNull(control.mustUpdateTo("0.2.0"))
        // A minimum that doesn't read as a version forces no update.
        assertNull(AppControl.parse("""{"min":{"car":"soon"}}""").mustUpdateTo("0.1.4"))
        // A store link that isn't https is dropped.
        assertNull(AppControl.parse("""{"store":{"car":"http://s.example"}}""").storeCar)
        // walkie is switched off and removed; c and a fill the slots a and c held, in the listed
        // order, while b and d stay in place.
        assertEquals(listOf("c", "b", "a", "d"), control.arrange(listOf("a", "b", "walkie", "c", "d")) { it })
    }

    @Test fun watchListKeepsLikelyItemsKnownFirstAtMostFive() {
        val items = (1..7).joinToString(",") { """{"id":"w$it","name":"n$it","level":"watch","known":${it == 6}}""" }
        val raw = """{"items":[$items,{"id":"x","name":"info","level":"likely","urgency":"info"},
            {"id":"r","name":"routine","level":"likely","routine":true},{"id":"u","name":"unlikely","level":"rare"}]}"""
        val list = WatchFor.parse(raw)
        // w6 is known, so it leads; the rest keep their order and the list stops at five; the
        // info-urgency, routine and rare items are left out.
        assertEquals(listOf("w6", "w1", "w2", "w3", "w4"), list.map { it.id })
    }

    @Test fun spendReportGroupsPerCurrencyIntoClippedBuckets() {
        val records = listOf(record("1", "2026-01-15", 100.0, "USD", 1_000.0), record("2", "2026-02-20", null, null, 1_600.0),
            record("3", "2026-03-03", 50.0, "IQD"), record("4", "2025-12-31", 9.0, "USD"))
        val expenses = listOf(Expense("e", "v", "2026-02-01", "wash", 20.0, "USD", odometerKm = 1_300.0))
        val r = SpendReports.build(records, LocalDate.parse("2026-03-03"), LocalDate.parse("2026-01-15"), SpendGrouping.MONTH, expenses)
        assertEquals(LocalDate.parse("2026-01-15"), r.from)
        assertEquals(listOf("USD", "IQD"), r.currencies.map { it.currency })
        val usd = r.currencies[0]
        assertEquals(120.0, usd.total, 0.0)
        // USD has 100 in January, 20 from the February wash and nothing in March; the December
        // record falls before the range and is left out.
        assertEquals(listOf(100.0, 20.0, 0.0), usd.buckets.map { it.amount })
        assertEquals(LocalDate.parse("2026-01-15"), usd.buckets[0].start)
        assertEquals(listOf("maintenance" to 100.0, "wash" to 20.0), usd.byCategory)
        // The record without an amount counts as unpriced.
        assertEquals(1, r.unpriced)
        // The odometer readings in range run from 1,000 to 1,600 km, a distance of 600.
        assertEquals(600.0, r.distanceKm!!, 0.0)
        // Weeks start on Saturday, so a Friday maps to the Saturday six days before it.
        assertEquals(LocalDate.parse("2026-01-10"), SpendReports.weekStart(LocalDate.parse("2026-01-16")))
    }

    @Test fun fuelConsumptionCountsOnlyStretchesBetweenFullTanks() {
        fun fill(km: Double, l: Double, full: Boolean) = Expense("f$km", "v", "2026-01-01", "fuel", 1.0, "USD", km, l, full)
        // Sorted by km, there is a full tank at 1,000, a partial 20 L at 1,300 and a full 25 L at
        // 1,600; 45 L over 600 km is 7.5 L per 100 km.
        val stats = Fuel.stats(listOf(fill(1_600.0, 25.0, true), fill(1_000.0, 40.0, true), fill(1_300.0, 20.0, false)))!!
        assertEquals(7.5, stats.litersPer100Km, 1e-9)
        assertEquals(1, stats.stretches)
        // No second full tank closes the stretch, so there are no stats.
        assertNull(Fuel.stats(listOf(fill(1_000.0, 40.0, true), fill(1_300.0, 20.0, false))))
    }

    @Test fun remindersParseDefaultsAndSkipsRowsWithoutId() {
        val r = Reminders.parse("""{"data":[{"id":"a","remainingKm":120,"basis":{"intervalKm":10000,"source":{"title":"Plan","documentDate":"2025-01-01"}}},
            {"title":"no id"}],"plan":{},"odometer":{"km":5000,"needsUpdate":true}}""")!!
        val a = r.items.single()
        // A row with no state defaults to upcoming.
        assertEquals("upcoming", a.state)
        assertEquals("2025-01-01", a.basis?.documentDate)
        assertTrue(r.hasPlan && r.needsOdometerUpdate)
        // Input that isn't JSON parses to null.
        assertNull(Reminders.parse("not json"))
    }
}
