/*
 * Drives MainActivity through the service record, log, reminder and battery screens as a user
 * would, checking both what the screen shows and what the test server holds. The rules run in
 * order. First the server starts. Then the seed watcher writes prefs, the test's car and any
 * starting rows into the app's repo. Only then does the compose rule launch the activity, so the
 * first sync carries the seeded data. Server state is read through Jobs.json and filtered to live
 * rows, and each wait goes through waitFor, bounded at 20 seconds.
 */
package app.veltanor.car

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.veltanor.car.core.LogEntry
import app.veltanor.car.core.ServiceRecord
import app.veltanor.car.core.Vehicle
import app.veltanor.car.ui.Overlay
import app.veltanor.car.ui.setOverlay
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.time.LocalDate
import java.util.UUID

/** The passport jobs (issue 9, jobs 1–4) run as a user runs them, from MainActivity against stubs/server.py. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h900dp-land")
class PassportJobsTest {
    /**
     * A fresh id for each test keeps that test's rows apart on the shared server.
     */
    private val vid = UUID.randomUUID().toString()
    private val today = LocalDate.now()

    @get:Rule(order = 0) val server = UseServer()

    /** First run done and the test's car (and what it already holds) stored before the app starts. */
    @get:Rule(order = 1) val seed = object : TestWatcher() {
        // starting runs before the test body and, at order 1, before the activity launches, so the
        // app opens on this state.
        override fun starting(d: Description) {
            val repo = server.app.repo
            // Marks the first run as done so the app opens straight on the car.
            repo.updatePrefs { it.copy(setupDone = true) }
            // Tests whose name starts with battery get a different variant from the rest.
            val variant = if (d.methodName.startsWith("battery")) "v_zephine_64_2022" else "v_aldra_16_2019"
            repo.saveVehicle(Vehicle(vid, variant, null, "Test car", null, null, null, "IQ", null, null, null))
            when (d.methodName) {
                "reminders" -> {
                    // Dated so the three records fall into different states: brakes 13 months ago
                    // reads overdue, oil a little under 12 months ago reads due soon, and the
                    // cabin filter 2 months ago reads upcoming.
                    repo.saveRecord(record("brakes", today.minusMonths(13)))
                    // The oil record's 10,500 km lets the reminders test check km left: with the
                    // due point at 20,500 km, an odometer of 20,000 leaves 500 km.
                    repo.saveRecord(record("oil_service", today.minusMonths(12).plusDays(15)).copy(odometerKm = 10500.0))
                    repo.saveRecord(record("cabin_filter", today.minusMonths(2)))
                }
                "log" -> repo.saveLogEntry(LogEntry(UUID.randomUUID().toString(), vid, "code_explanation",
                    "2026-01-02T10:00:00Z", "Cylinder 1 misfire detected", null, code = "P0301", definitionId = "def_p0301"))
            }
        }
    }

    /**
     * Order 2 launches the activity only after the seed has run.
     */
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so each use reads the view model of the activity as it stands at that moment.
     */
    private val vm get() = rule.activity.vm

    /**
     * Sets only the date and category; the odometer, amounts and the rest stay empty.
     */
    private fun record(category: String, on: LocalDate) = ServiceRecord(UUID.randomUUID().toString(), vid, on.toString(),
        null, category, null, null, null, null, null, emptyList(), null, null, null, emptyList(), false, null, null, null, null)

    /** The server's own answer, with this app's session. */
    private fun api(method: String, path: String, body: JSONObject? = null): JSONObject =
        Jobs.json(method, "/api/v1$path", body?.toString())

    /** The vehicle's live rows of [kind] on the server. */
    private fun serverRows(kind: String): List<JSONObject> = api("GET", "/vehicles/$vid/$kind?after=0").getJSONArray("data")
        .let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.filter { it.isNull("deletedAt") }

    /**
     * Fails after 20,000 ms if the condition never holds.
     */
    private fun waitFor(what: () -> Boolean) = rule.await(20_000) { what() }

    private fun text(s: String, sub: Boolean = false): SemanticsNodeInteraction = rule.onNodeWithText(s, substring = sub)
    /**
     * Unlike text, whose node the caller asserts on, this only reports whether any node contains
     * s.
     */
    private fun has(s: String) = rule.onAllNodesWithText(s, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))

    /** Waits for the first sync to have put the car on the server and finished. */
    private fun started() = waitFor { server.app.repo.vehicles().any { it.id == vid && !it.dirty } && !vm.syncing }

    /**
     * The fixed date means a second call with the same category lands on the same day, which the
     * server takes as a duplicate.
     */
    private fun addRecord(category: String) {
        text("Add maintenance").performClick()
        text(category).performClick()
        field("Date").performTextReplacement("2026-03-01")
        field("Odometer").performTextReplacement("15000")
        field("Total").performTextReplacement("80")
        text("USD", sub = true).performClick()
        field("Workshop").performTextReplacement("North Garage")
        text("Save").performClick()
    }

    @Test fun serviceRecords() {
        started()
        // Matching the tab role keeps other nodes with the same text from being clicked.
        rule.onNode(hasText("Maintenance") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        text("No service records").assertExists()
        addRecord("Brakes")
        text("Workshop: North Garage", sub = true).assertExists()
        // The row on the server and an idle sync together mean the save has fully round-tripped.
        waitFor { serverRows("records").any { it.getString("category") == "brakes" } && !vm.syncing }
        val saved = serverRows("records").single()
        assertEquals("2026-03-01", saved.getString("performedOn"))
        assertEquals(15000.0, saved.getDouble("odometerKm"), 0.0)
        assertEquals("USD", saved.getString("currency"))

        // The same category on the same day: the server answers 409 and the user decides.
        addRecord("Brakes")
        // The server refuses the second brakes record with 409, and the device holds it for the
        // user to decide.
        waitFor { vm.records.any { it.needsDecision } }
        text("Possible duplicate").performClick()
        text("This looks like a duplicate").assertExists()
        text("Discard").performClick()
        // After Discard the held copy leaves the device, and the server still holds only the first
        // record.
        waitFor { vm.records.size == 1 && !vm.syncing }
        assertEquals(1, serverRows("records").size)

        // Another device corrects the total; the detail shows the correction.
        api("PUT", "/vehicles/$vid/records/${saved.getString("id")}", saved.put("totalAmount", 95))
        // The sync pulls the changed record, after which the device lists a correction for it.
        rule.runOnUiThread { vm.sync() }
        waitFor { vm.records.single().corrections.isNotEmpty() }
        text("Brakes").performClick()
        text("This record was corrected after it was saved.").assertExists()
        rule.onNode(hasText("Total: ", substring = true) and hasText("95", substring = true)).assertExists()
        text("Entered by you").assertExists()

        text("Delete").performClick()
        text("Delete this record?").assertExists()
        // The dialog adds a second Delete, and the last node is the dialog's button.
        rule.onAllNodesWithText("Delete").onLast().performClick()
        text("No service records").assertExists()
        // The server keeps the row with deletedAt set, which serverRows filters out.
        waitFor { serverRows("records").isEmpty() }
    }

    @Test fun log() {
        started()
        text("Log").performClick()
        text("Add note").performClick()
        field("Title").performTextReplacement("Tyres rotated")
        field("Details").performTextReplacement("front to back")
        text("Save").performClick()
        text("Tyres rotated").assertExists()
        waitFor { !vm.syncing }
        text("Add maintenance").performClick()
        field("Title").performTextReplacement("Oil topped up")
        text("Save").performClick()
        // Three entries: the seeded code entry plus the note and the maintenance entry just added.
        text("3 entries").assertExists()
        waitFor { serverRows("log").map { it.optString("type") }.containsAll(listOf("note", "maintenance")) }

        // A code entry explains itself from the cached catalog.
        waitFor { vm.catalog != null }
        text("Cylinder 1 misfire detected").performClick()
        text("What it means").assertExists()
        text("Urgent").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()

        text("Tyres rotated").performClick()
        text("front to back").assertExists()
        text("Delete").performClick()
        rule.onAllNodesWithText("Delete").onLast().performClick()
        waitFor { vm.log.none { it.title == "Tyres rotated" } }
        text("2 entries").assertExists()
        // A sync still running from the save above skips the delete's own; the top bar's refresh sends it.
        waitFor { !vm.syncing }
        rule.onNodeWithContentDescription("Refresh").performClick()
        waitFor { serverRows("log").none { it.optString("title") == "Tyres rotated" } }
    }

    @Test fun reminders() {
        started()
        // Reminders come from the server after the first sync, so the overlay opens only once
        // items exist.
        waitFor { vm.reminders?.items?.isNotEmpty() == true }
        // Opens the overlay straight from the view model rather than by tapping through the
        // screens.
        rule.runOnUiThread { vm.setOverlay(Overlay.Reminders) }
        text("Stand-in maintenance schedule", sub = true).assertExists()
        text("Odometer unknown").assertExists()
        text("Odometer needs an update").assertExists()
        text("Brake inspection").assertExists()
        text("Overdue").assertExists()
        text("days overdue", sub = true).assertExists()
        text("Engine oil and filter").assertExists()
        text("Due soon").assertExists()
        assertTrue(has("days left"))
        text("Cabin air filter").assertExists()
        text("Upcoming").assertExists()
        // The most urgent first, as the server's states order them.
        val top = { s: String -> text(s).fetchSemanticsNode().positionInRoot.y }
        assertTrue(top("Brake inspection") < top("Engine oil and filter"))
        assertTrue(top("Engine oil and filter") < top("Cabin air filter"))
        text("Watching your car").assertExists()
        text("12 V battery ageing").assertExists()

        // Home's odometer update: the server counts km left from it, and the hint goes.
        rule.runOnUiThread { vm.updateOdometer(20000.0) }
        // The reminders come back with the odometer the server counted from, so seeing 20,000
        // there means the update has round-tripped.
        waitFor { vm.reminders?.odometerKm == 20000.0 }
        text("500 km left", sub = true).assertExists()
        text("Due at 20", sub = true).assertExists()
        assertTrue(!has("Odometer needs an update"))
    }

    @Test fun battery() {
        started()
        waitFor { vm.battery != null }
        rule.runOnUiThread { vm.setOverlay(Overlay.Battery) }
        // Before any reading the screen has no charge level, and one charge is too few to show
        // energy use.
        text("No charge level reported").assertExists()
        assertTrue(has("97.2%"))
        text("99.8%").assertExists()
        text("Battery health is an estimate reported by the car.").assertExists()
        text("Log at least two charges to see energy use.").assertExists()

        // Two readings from the car: a charge level, and energy use from the drop over the distance.
        repeat(2) { server.app.repo.triggerSim(vid, "reading") }
        rule.runOnUiThread { vm.sync() }
        // Energy use appears once two readings give a drop over a distance.
        waitFor { vm.battery?.consumption?.value != null }
        text("kWh/100 km", sub = true).assertExists()
        text("Range", sub = true).assertExists()
        assertTrue(!has("No charge level reported"))
    }
}
