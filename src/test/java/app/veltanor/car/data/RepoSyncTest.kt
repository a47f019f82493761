/*
 * Runs a Repo end to end against the test server: sign-up, a full sync, log entries and service
 * records reaching a second signed-in Repo, deletions reaching it as tombstones, and the hold
 * placed on a same-day duplicate record. Each test registers a fresh random email, so tests on the
 * shared server never see each other's data. A second device is another Repo in a new temporary
 * folder that logs in with the same email.
 */
package app.veltanor.car.data

import app.veltanor.car.TestServer
import app.veltanor.car.core.CatalogSyncResult
import app.veltanor.car.core.LogEntry
import app.veltanor.car.core.ServiceRecord
import app.veltanor.car.core.Vehicle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.util.UUID

/** Repo through UrlConnectionTransport against stubs/server.py, as the app joins them. */
class RepoSyncTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Each call stores into a fresh temporary folder, so two repos in one test act as separate
     * devices. The system language list is fixed to en.
     */
    private fun repo() = Repo(Store(tmp.newFolder(), TestServer.url), UrlConnectionTransport(null), "0.1.4", 1,
        systemLanguageTags = { listOf("en") })

    private fun signedIn(email: String = "r${UUID.randomUUID()}@test.example"): Pair<Repo, String> =
        repo().apply { register(email, "password1", null) } to email

    private fun vehicle(repo: Repo): Vehicle {
        val v = Vehicle(UUID.randomUUID().toString(), "v_aldra_16_2019", null, "Mine", null, 1200.0, null, "IQ", null, null, null)
        repo.saveVehicle(v)
        return v
    }

    /**
     * Every record built here shares mileage, shop, cost and category, so two records with the
     * same date differ only by id.
     */
    private fun record(vid: String, on: String, category: String = "oil_service") = ServiceRecord(
        UUID.randomUUID().toString(), vid, on, 5000.0, category, null, null, "Shop", 40.0, "USD", emptyList(), null,
        null, null, emptyList(), false, null, null, null, null)

    @Test fun syncRunsEveryStepWithoutAnErrorCode() {
        val (repo, _) = signedIn()
        val v = vehicle(repo)
        val report = repo.syncAll()
        assertTrue(report.ok)
        assertNull(report.error)
        assertTrue(report.catalog is CatalogSyncResult.Updated)
        assertNull(repo.prefs.lastSyncError)
        // Besides an ok report, the sync must leave no stored error, the vehicle not dirty, a
        // non-empty directory and the free plan in entitlements.
        assertTrue(repo.vehicles().single { it.id == v.id }.let { !it.dirty })
        assertTrue(repo.directory().centers.isNotEmpty())
        assertEquals("free", repo.entitlements()?.plan)
        // A second sync finds the catalog unchanged.
        assertEquals(CatalogSyncResult.NotModified, repo.syncAll().catalog)
    }

    @Test fun logAndRecordsReachAnotherDeviceAndTombstonesRemoveThem() {
        val (repo, email) = signedIn()
        val v = vehicle(repo)
        repo.syncAll()
        val keep = LogEntry(UUID.randomUUID().toString(), v.id, "note", "2026-01-02T10:00:00Z", "keep", null)
        val drop = keep.copy(id = UUID.randomUUID().toString(), title = "drop")
        repo.saveLogEntry(keep); repo.saveLogEntry(drop)
        val r = record(v.id, "2026-01-05")
        repo.saveRecord(r)
        repo.syncAll()

        val other = repo().apply { login(email, "password1") }
        // The other repo sees the entries only after both the first repo's sync and its own.
        other.syncAll()
        assertEquals(setOf("keep", "drop"), other.log(v.id).map { it.title }.toSet())
        assertEquals(listOf(r.id), other.records(v.id).map { it.id })

        // Deletions travel as tombstones: the first repo syncs them up, the other repo syncs them
        // down, and only then are the dropped entry and the record gone there.
        repo.deleteLogEntry(v.id, drop.id)
        repo.deleteRecord(v.id, r.id)
        repo.syncAll()
        other.syncAll()
        assertEquals(listOf("keep"), other.log(v.id).map { it.title })
        assertTrue(other.records(v.id).isEmpty())
    }

    @Test fun aSameDayRecordWaitsForTheOwnersDecision() {
        val (repo, _) = signedIn()
        val v = vehicle(repo)
        repo.syncAll()
        val first = record(v.id, "2026-02-01")
        repo.saveRecord(first); repo.syncAll()
        val second = record(v.id, "2026-02-01")
        // The second record with the same date is kept locally but held. It stays pending, needs a
        // decision, and its duplicateOf names the first record.
        repo.saveRecord(second); repo.syncAll()
        val held = repo.records(v.id).single { it.id == second.id }
        assertEquals(listOf(first.id), held.duplicateOf)
        assertTrue(held.needsDecision && held.pending)

        // Keeping the duplicate and syncing again settles it, so both records remain and neither
        // is pending.
        repo.resolveDuplicate(v.id, second.id, keep = true)
        repo.syncAll()
        assertTrue(repo.records(v.id).none { it.pending })
        assertEquals(2, repo.records(v.id).size)
    }
}
