package app.veltanor.car

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import app.veltanor.car.core.HomeLogic
import app.veltanor.car.core.LogIds
import app.veltanor.car.core.Vehicle
import app.veltanor.car.ui.Overlay
import app.veltanor.car.ui.Tab
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.UUID

/** The Home tab's jobs, run through MainActivity against stubs/server.py as a user runs them. */
@RunWith(RobolectricTestRunner::class)
// The design canvas of a landscape head unit.
@Config(qualifiers = "w1040dp-h600dp-land")
class HomeJobsTest {
    /**
     * Order 0 sets this rule up before the order-1 rule launches MainActivity, so the server is in
     * place when the app starts.
     */
    @get:Rule(order = 0) val server = UseServer()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * A getter, so it reads the view model of whatever activity the rule holds at the time of each
     * call.
     */
    private val vm get() = rule.activity.vm
    private val repo get() = server.app.repo

    /**
     * Waits up to ms (15 s by default) for what, then for the UI to go idle, so the next node
     * lookup sees the settled screen.
     */
    private fun waitFor(ms: Long = 15_000, what: () -> Boolean) {
        rule.await(ms, what)
        rule.waitForIdle()
    }

    /**
     * An exact match by default; an action or assertion on the returned node fails unless exactly
     * one node matches.
     */
    private fun text(s: String, substring: Boolean = false): SemanticsNodeInteraction =
        rule.onNodeWithText(s, substring = substring, useUnmergedTree = false)

    /** The server's answer to a call made with this device's token. */
    private fun http(method: String, path: String, body: JSONObject? = null): JSONObject =
        Jobs.json(method, if (path.startsWith("/admin")) path else "/api/v1$path", body?.toString())

    /**
     * A reply without a data array counts as no vehicles, not as an error.
     */
    private fun serverVehicles(): List<JSONObject> =
        (http("GET", "/vehicles").optJSONArray("data") ?: JSONArray()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** Past the first run, with [names] added as the owner would and on the server. */
    private fun homeWith(vararg names: String, variant: String = "v_aldra_16_2019"): List<Vehicle> {
        // Each car gets a fresh id and no odometer, which is why the dashboard later shows the
        // odometer as unknown.
        val cars = names.map { Vehicle(LogIds.random(), variant, null, it, null, null, null, "IQ", null, null, null) }
        // A sync that runs drops the one addVehicle asks for, so the start-up sync ends first.
        waitFor { !vm.syncing }
        // finishSetup and addVehicle run on the UI thread. Cars are added in the order of names,
        // so the last name becomes the active car.
        rule.runOnUiThread { vm.finishSetup(); cars.forEach { vm.addVehicle(it) } }
        // Done only when the server lists exactly as many vehicles as were added, which assumes
        // the account started with none, no sync is running and no local vehicle is still dirty.
        waitFor { serverVehicles().size == cars.size && !vm.syncing && repo.vehicles().none { it.dirty } }
        return cars
    }

    /**
     * A fresh app starts at the first-run screen, so this test walks it from the start instead of
     * calling homeWith.
     */
    @Test fun aGuestAddsACarThroughTheAccountGateAndItReachesTheServer() {
        text("Continue").performClick()
        text("Browse as guest").performClick()
        // The guest home: the sample car and the call to action.
        text("Sample").assertExists()
        text("Add your car").assertExists()
        // The top bar's pill, with no car yet, opens the same way in.
        rule.onNodeWithContentDescription("Add car").performClick()
        // The gate appears because a guest may not add a car.
        text("Sign in to add your car").assertExists()
        text("Type email and password").performClick()
        text("Email").performTextInput("home${UUID.randomUUID()}@test.example")
        text("Password").performTextInput("password1")
        text("Create account").performClick()
        // The car picker needs the new account, a loaded catalog and a finished sync before it is
        // usable.
        waitFor { !vm.prefs.userIsGuest && vm.catalog != null && !vm.syncing }
        text("Choose your car").assertExists()

        // Search hits carry their make; the make → model → year → version path narrows by year.
        text("Search make or model").performTextInput("lira")
        // The hit shows the make and the model together, not the model alone.
        text("Marenta Lira").assertExists()
        // Clearing the search brings the makes list back.
        text("Search make or model").performTextClearance()
        // The makes list keeps its place at Marenta; Corvan (a near make) is listed above it.
        rule.onAllNodes(hasScrollToNodeAction()).filterToOne(hasAnyChild(hasText("Marenta")))
            .performScrollToNode(hasText("Corvan"))
        text("Corvan").performClick()
        text("Aldra").performClick()
        text("Generation 1", substring = true).assertExists()
        text("2020").performClick()
        // Picking 2020 takes the generation label off the versions offered, so the list is
        // narrowed by year.
        text("Generation 1", substring = true).assertDoesNotExist()
        text("1.6 Comfort", substring = true).performClick()

        text("Confirm your car").assertExists()
        rule.onNodeWithContentDescription("Car picture").assertExists()
        text("Nickname (optional)").performTextInput("Blue")
        // The odometer is typed with a letter and a comma. The server later holds 12345.0, so only
        // the digits count.
        text("Odometer (km)").performTextInput("12a,345")
        // Keeping letters and digits gives wvwzz1kz6w1234567xyz (20 characters). Uppercased and
        // cut to 17 characters, that is the WVWZZ1KZ6W1234567 checked on the next line.
        text("VIN (optional)").performTextInput("wvw-zz1 kz6w1234567xyz")
        text("WVWZZ1KZ6W1234567").assertExists()
        // More than one node carries this text, so the last one is clicked.
        rule.onAllNodesWithText("Add car").onLast().performClick()

        waitFor { serverVehicles().any { it.optString("nickname") == "Blue" } }
        // single also checks that the server holds exactly one vehicle for this account.
        val v = serverVehicles().single()
        assertEquals("WVWZZ1KZ6W1234567", v.getString("vin"))
        assertEquals(12345.0, v.getDouble("odometerKm"), 0.0)
        assertEquals("v_aldra_16_2019", v.getString("variantId"))
        // The car just added becomes the active one.
        assertEquals(v.getString("id"), vm.activeVehicle?.id)
        text("Blue").assertExists()
    }

    @Test fun theGarageSwitchesTheActiveCarAndDeletesOneAfterConfirming() {
        val (first, second) = homeWith("First", "Second")
        // Second was added last, so it is active.
        assertEquals(second.id, vm.activeVehicle?.id)
        // Tapping the active car's name opens the garage.
        text("Second").performClick()
        text("My cars").assertExists()
        text("Switch to this car").performClick()
        waitFor { vm.overlay == null }
        assertEquals(first.id, vm.activeVehicle?.id)
        text("First").assertExists()

        text("First").performClick()
        // The cards list First (active) and then Second; the second Delete belongs to Second.
        rule.onAllNodesWithText("Delete")[1].performClick()
        text("Delete this car and its records?").assertExists()
        // The confirmation dialog's Delete is the last node with that text.
        rule.onAllNodesWithText("Delete").onLast().performClick()
        // The local list shrinks first; the server check follows, since deletion reaches it later.
        waitFor { vm.vehicles.size == 1 }
        text("Second").assertDoesNotExist()
        waitFor { serverVehicles().map { it.getString("id") } == listOf(first.id) }
    }

    @Test fun theDashboardShowsStatusAndOdometerAndTheToolTilesInTheControlOrder() {
        // A control document that switches finance off and puts inbox before records. It is
        // server-wide, so it is reset in finally.
        http("PUT", "/admin/control", JSONObject("""{"off": ["finance"], "order": ["inbox", "records"]}"""))
        try {
            homeWith("Daily")
            // The tile order only applies once the app has loaded the control document.
            waitFor { vm.control.order.isNotEmpty() }
            text("No car link").assertExists()
            text("Odometer unknown").assertExists()
            text("Odometer needs an update").assertExists()
            // Under this control document the Costs tile must not appear.
            text("Costs").assertDoesNotExist()
            val inbox = text("Inbox").performScrollTo().fetchSemanticsNode().boundsInRoot
            val records = text("Service records").performScrollTo().fetchSemanticsNode().boundsInRoot
            // Inbox counts as first when it sits higher, or on the same row further left;
            // scrolling to each first ensures both nodes exist in the tree.
            assertTrue("inbox comes first", inbox.top < records.top || (inbox.top == records.top && inbox.left < records.left))

            // The update dialog: the new number is shown and reaches the server.
            text("Update odometer").performClick()
            text("Current odometer").performTextInput("15000")
            text("Save").performClick()
            // 15000 is shown with a thousands separator.
            text("15,000 km", substring = true).assertExists()
            waitFor { serverVehicles().single().optDouble("odometerKm") == 15000.0 }
            // A simulated reading keeps the owner's number; a photo sent from the web shows after a sync.
            val car = vm.activeVehicle!!
            http("POST", "/sim/vehicles/${car.id}/trigger", JSONObject().put("scenario", "reading"))
            // The photo is sent as raw PNG bytes. The file path is relative to the directory the
            // tests run from.
            Jobs.http("PUT", "/api/v1/vehicles/${car.id}/photo", type = "image/png",
                bytes = File("stubs/data/assets/model_oskel_tarn.png").readBytes())
            // A running sync is allowed to finish before a new one is started, as in homeWith.
            waitFor { !vm.syncing }
            rule.runOnUiThread { vm.sync() }
            waitFor { vm.activeVehicle?.photoSha != null && !vm.syncing }
            rule.onNodeWithContentDescription("Your photo").assertExists()
            text("15,000 km", substring = true).assertExists()
            // The simulated reading did not overwrite the 15000 set by the owner.
            assertEquals(15000.0, serverVehicles().single().optDouble("odometerKm"), 0.0)
        } finally {
            // Back to the seed document.
            http("PUT", "/admin/control", JSONObject(File("stubs/data/control.json").readText()).getJSONObject("app"))
        }
    }

    @Test fun liveWarningsAndGlanceShowAndTheShiftStripAddsAUsualFare() {
        val (car) = homeWith("Taxi")
        // The simulator's fuel warning (seed 5) brings a reading with live figures.
        http("POST", "/sim/vehicles/${car.id}/trigger", JSONObject().put("scenario", "alert_no_dtc").put("seed", 5))
        // The longer timeout leaves room for the simulated alert to reach the app's live view.
        waitFor(40_000) { vm.live != null }
        text("Live").assertExists()
        text("Coolant").assertExists()
        // The fuel warning can appear in more than one place, so only the first match is checked.
        rule.onAllNodesWithText("Fuel low:", substring = true).onFirst().assertExists()
        // The vitals warn too: readings until the speed leaves its usual range, then its warning shows.
        (1..60).first { seed ->
            http("POST", "/sim/vehicles/${car.id}/trigger", JSONObject().put("scenario", "reading").put("seed", seed))
            // Tries seeds from 1 to 60 and stops at the first one whose live alerts on the server
            // include speed. first throws if none does, which fails the test.
            http("GET", "/vehicles/${car.id}/live").getJSONObject("data").getJSONArray("alerts").toString().contains("\"speed\"")
        }
        waitFor(20_000) { vm.live?.alerts?.any { it.kind == "speed" } == true }
        rule.onAllNodesWithText("High speed:", substring = true).onFirst().assertExists()

        // An open shift that starts now, in IQD, written straight to the server as if from another
        // device.
        val shift = JSONObject().put("kind", "shift").put("data", JSONObject().put("startAt", HomeLogic.nowIso()).put("currency", "IQD"))
        http("PUT", "/vehicles/${car.id}/entries/${UUID.randomUUID()}", shift)
        rule.runOnUiThread { vm.sync() }
        waitFor { vm.shift != null }
        // Adds the usual fare through its content description.
        rule.onNodeWithContentDescription("Add fare of 3,000").performClick()
        waitFor {
            // The server has the fare once an entry's data holds a = 3000.
            val rows = http("GET", "/vehicles/${car.id}/entries").getJSONArray("data")
            (0 until rows.length()).any { rows.getJSONObject(it).optJSONObject("data")?.optDouble("a") == 3000.0 }
        }
        waitFor { rule.onAllNodesWithText("Fare added").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun aSimulatedAlertOpensItsExplanationSavesToTheLogOnceAndFindsACentre() {
        val (car) = homeWith("Old")
        http("POST", "/sim/vehicles/${car.id}/trigger", JSONObject().put("scenario", "known_code").put("seed", 1))
        rule.runOnUiThread { vm.sync() }
        waitFor { vm.events.any { it.type == "dtc" } && !vm.syncing }
        val event = vm.events.single { it.type == "dtc" }
        // Assumes the known code came with an explanation that has a title; the explanation opens
        // from that text.
        text(event.explanation!!.title!!).performScrollTo().performClick()
        text("What it means").assertExists()
        text("Possible causes").assertExists()
        text("What to do").assertExists()
        text("Save to log").performClick()
        text("Saved to log").assertExists()
        assertTrue(vm.isEventSaved(event.id))
        waitFor {
            val log = http("GET", "/vehicles/${car.id}/log").getJSONArray("data")
            // Exactly one log entry, pointing at this event, shows the save was stored once.
            log.length() == 1 && log.getJSONObject(0).getString("eventId") == event.id
        }
        text("Find a center").performScrollTo().performClick()
        waitFor { vm.tab == Tab.CENTERS }
        // The centers tab opens on the first service for the code, given the services listed in
        // the code's catalog definition.
        assertEquals(vm.directory.servicesForCode(event.code, vm.catalog?.definition(event.explanation?.definitionId)?.services.orEmpty()).first(),
            vm.centersService)

        // The last reading opens its detail.
        http("POST", "/sim/vehicles/${car.id}/trigger", JSONObject().put("scenario", "reading"))
        // Returns to Home and syncs in one UI-thread step, so the new reading lands on the
        // dashboard.
        rule.runOnUiThread { vm.tab = Tab.HOME; vm.sync() }
        waitFor { HomeLogic.lastReading(vm.events) != null && !vm.syncing }
        text("Latest reading").performScrollTo().performClick()
        // Latest reading opens the reading detail overlay.
        assertEquals(Overlay.ReadingDetail, vm.overlay)
        text("Updated").assertExists()
        text("Simulator", substring = true).assertExists()
    }

    @Test fun theSimulatorChooserMakesSimulatedEventsAndSaysWhenTheServerHasItOff() {
        homeWith("Test")
        // The chooser's options depend on simEnabled being on in the prefs.
        waitFor { vm.prefs.simEnabled }
        text("Make test data").performScrollTo().performClick()
        text("Simulator").assertExists()
        text("Warning without a code").assertExists()
        text("Known code").performClick()
        // Choosing a scenario closes the chooser.
        waitFor { vm.events.any { it.type == "dtc" && it.simulated } }
        assertEquals(null, vm.overlay)
        text("Simulated", substring = true).assertExists()

        // The pref is changed in the repo and vm.prefs is assigned again, so the screen is
        // recomposed with the simulator off.
        rule.runOnUiThread { repo.updatePrefs { it.copy(simEnabled = false) }; vm.prefs = repo.prefs }
        text("Make test data").performScrollTo().performClick()
        text("Not available in the simulator.").assertExists()
        text("Known code").assertDoesNotExist()
    }

    @Test fun theOdometerUnitSwitchesPerVehicle() {
        val (miles, km) = homeWith("Miles", "Kilometres")
        // homeWith left Kilometres active, so the miles car is switched in first.
        rule.runOnUiThread { vm.switchVehicle(miles.id) }
        waitFor { vm.activeVehicle?.id == miles.id }
        text("Update odometer").performClick()
        rule.onNodeWithContentDescription("Switch between km and miles").performClick()
        text("Odometer (miles)").performTextInput("1000")
        // 1000 miles × 1.609344 = 1609.344, shown rounded as 1,609 km.
        text("= 1,609 km", substring = true).assertExists()
        text("Save").performClick()
        text("1,000 mi", substring = true).assertExists()
        // The server stores kilometres, so the miles entry arrives as 1609.0.
        waitFor { serverVehicles().single { it.getString("id") == miles.id }.optDouble("odometerKm") == 1609.0 }

        // Sets 2000 on the kilometre car without touching the unit toggle.
        rule.runOnUiThread { vm.switchVehicle(km.id); vm.updateOdometer(2000.0) }
        text("2,000 km", substring = true).assertExists()
        // Each car keeps its own unit: miles for the first car, km for the second.
        assertTrue(vm.odoMiles(miles.id) && !vm.odoMiles(km.id))
    }
}
