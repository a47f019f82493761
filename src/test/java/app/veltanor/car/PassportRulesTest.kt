/*
 * Checks two rules under the passport screens: which strings the record form's date field accepts,
 * and that a record the server flags as a duplicate is held on the device. A held record stays off
 * the server once discarded or deleted. The duplicate test uses real Repo instances on fresh
 * folders against the test server, with the second one playing another device.
 */
package app.veltanor.car

import app.veltanor.car.core.ServiceRecord
import app.veltanor.car.core.Vehicle
import app.veltanor.car.data.Repo
import app.veltanor.car.data.Store
import app.veltanor.car.data.UrlConnectionTransport
import app.veltanor.car.ui.recordDay
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.time.LocalDate
import java.util.UUID

/** The rules the passport jobs rest on: the record form's date field, and a duplicate held for the owner. */
class PassportRulesTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun recordDateFieldTakesOnlyRealIsoDays() {
        assertEquals(LocalDate.of(2025, 1, 31), recordDay(" 2025-01-31 "))
        assertEquals(LocalDate.of(2024, 2, 29), recordDay("2024-02-29"))
        // Each input is also the failure message, so a failing case names itself. The rejected
        // inputs are empty, a day that doesn't exist, month 13, an unpadded month, another order
        // and a full timestamp.
        listOf("", "2025-02-29", "2025-13-01", "2025-1-31", "31/01/2025", "2025-01-31T10:00:00Z").forEach {
            assertNull(it, recordDay(it))
        }
    }

    /**
     * Each call makes a new folder, so each Repo starts out as a separate device.
     */
    private fun repo() = Repo(Store(tmp.newFolder(), TestServer.url), UrlConnectionTransport(null), "0.1.4", 1,
        systemLanguageTags = { listOf("en") })

    private fun record(vid: String, category: String = "brakes") = ServiceRecord(UUID.randomUUID().toString(), vid,
        "2026-02-01", 15000.0, category, null, null, null, 80.0, "USD", emptyList(), null, null, null, emptyList(),
        false, null, null, null, null)

    @Test fun aHeldDuplicateStaysOffTheServerUntilDiscardedOrDeleted() {
        // A random address, so the registration never clashes with an earlier run.
        val email = "p${UUID.randomUUID()}@test.example"
        val repo = repo().apply { register(email, "password1", null) }
        val vid = UUID.randomUUID().toString()
        repo.saveVehicle(Vehicle(vid, "v_aldra_16_2019", null, null, null, null, null, "IQ", null, null, null))
        repo.syncAll()
        val first = record(vid)
        repo.saveRecord(first); repo.syncAll()
        // Another category on the same day is no duplicate.
        val other = record(vid, "tires")
        val twice = record(vid)
        val again = record(vid)
        repo.saveRecord(other); repo.saveRecord(twice); repo.saveRecord(again)
        // After these two syncs, both same-day brakes copies are held and the tires record is not.
        repo.syncAll(); repo.syncAll()
        assertEquals(setOf(twice.id, again.id), repo.records(vid).filter { it.needsDecision }.map { it.id }.toSet())
        // A held copy points only at the first record.
        assertTrue(repo.records(vid).all { it.duplicateOf.isEmpty() || it.duplicateOf == listOf(first.id) })

        repo.resolveDuplicate(vid, twice.id, keep = false)
        repo.deleteRecord(vid, again.id)
        repo.syncAll()
        assertEquals(setOf(first.id, other.id), repo.records(vid).map { it.id }.toSet())
        // A new device signed into the same account sees only what the server holds, which shows
        // that neither held copy arrived there.
        val elsewhere = repo().apply { login(email, "password1") }
        elsewhere.syncAll()
        assertEquals(setOf(first.id, other.id), elsewhere.records(vid).map { it.id }.toSet())
    }
}
