package app.veltanor.car

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.veltanor.car.car.VehicleMonitorService
import app.veltanor.car.car.VehicleSignalReader.Companion.CAR_DIAGNOSTICS
import app.veltanor.car.car.VehicleSignalReader.Companion.CAR_ENERGY
import app.veltanor.car.car.VehicleSignalReader.Companion.CAR_INFO
import app.veltanor.car.car.VehicleSignalReader.Companion.CAR_TIRES
import app.veltanor.car.core.HeadUnitEvent
import app.veltanor.car.core.HeadUnitOutbox
import app.veltanor.car.core.Vehicle
import app.veltanor.car.stubs.CarStandIn
import app.veltanor.car.ui.Overlay
import app.veltanor.car.ui.Tab
import app.veltanor.car.ui.setOverlay
import app.veltanor.walkie.Settings
import app.veltanor.walkie.Walkie
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.TestName
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration
import java.time.Instant
import java.util.UUID

/**
 * The car's jobs through MainActivity, as a head unit on the car stand-in (tests named phone… run
 * as a phone), against stubs/server.py. The home screen's tiles are still stand-ins in this branch,
 * so the overlays are opened as their tiles open them: vm.setOverlay.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class CarJobsTest {
    @get:Rule(order = 0) val name = TestName()
    @get:Rule(order = 1) val device = object : ExternalResource() {
        override fun before() {
            CarStandIn.reset()
            if (!name.methodName.startsWith("phone")) {
                shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE, true)
            }
        }
    }
    @get:Rule(order = 2) val server = UseServer()
    @get:Rule(order = 3) val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<VeltaNorApp>()
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var activity: MainActivity
    private val vm get() = activity.vm
    private val vehicleId = UUID.randomUUID().toString()

    @After fun close() {
        Walkie.stop(app)
        scenario.close()
    }

    /** The car: an Aldra 2019 with 4 of 50 litres in the tank and its low-fuel flag on. */
    private fun lowOnFuel() {
        CarStandIn.values += mapOf(286261505 to "Corvan", 286261506 to "Aldra", 289407235 to 2019,
            291504903 to 4_000f, 291504388 to 50_000f, 287310853 to true)
    }

    /** A signed-in owner of an Aldra called "Mine" who has passed the first run; then the app opens. */
    private fun open(bound: Boolean, background: Boolean = false, vararg grants: String) {
        shadowOf(app).grantPermissions(*grants)
        app.repo.register("car${UUID.randomUUID()}@test.example", "password1", null)
        app.repo.saveVehicle(Vehicle(vehicleId, "v_aldra_16_2019", null, "Mine", null, 1200.0, null, "IQ", null, null, null))
        app.repo.syncAll()
        if (bound) app.repo.bindHeadUnit(vehicleId)
        app.repo.setBackgroundMonitor(background)
        app.repo.updatePrefs { it.copy(setupDone = true) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity = it }
        rule.await(20_000) { !vm.syncing && vm.online == true }
    }

    private fun s(id: Int, vararg args: Any): String = app.getString(id, *args)
    private fun count(id: Int, n: Int): String = app.resources.getQuantityString(id, n, n)

    private fun shows(text: String) = rule.onAllNodes(hasText(text, substring = true))
        .fetchSemanticsNodes().isNotEmpty()

    private fun see(text: String) = rule.await(10_000) { shows(text) }

    private fun tap(text: String) {
        see(text)
        runCatching { rule.onNodeWithText(text).performScrollTo() }
        rule.onNodeWithText(text).performClick()
        rule.waitForIdle()
    }

    /** The driver answers the permission prompt the app just raised with "allow". */
    @Suppress("DEPRECATION")
    private fun allow(permission: String) {
        val ask = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(permission), ask.requestedPermissions.toList())
        shadowOf(app).grantPermissions(permission)
        rule.runOnIdle {
            activity.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
    }

    /** The bound vehicle's events as the server holds them: type, code, id and cleared id. */
    private fun serverEvents(): List<JSONObject> {
        val data = Jobs.json("GET", "/api/v1/vehicles/$vehicleId/events?limit=200").getJSONArray("data")
        return (0 until data.length()).map { data.getJSONObject(it) }
    }

    private fun List<JSONObject>.kinds() = map { it.getString("type") + ":" + (if (it.isNull("code")) "" else it.getString("code")) }

    @Test fun linkBindsTheHeadUnitTakesConsentAndSwitchesBackgroundMonitoring() {
        lowOnFuel()
        open(bound = false, grants = arrayOf(CAR_INFO))
        rule.runOnIdle { vm.setOverlay(Overlay.VehicleLink) }
        // The first read: the car says what it is; energy data waits for the driver's consent.
        see("Corvan Aldra 2019")
        see(s(R.string.vl_access_consent))
        tap(s(R.string.vl_allow_energy))
        allow(CAR_ENERGY)
        // Read again with consent: the live values and the active rule condition, explained from the catalog.
        see(s(R.string.reading_fuel, "8"))
        see(s(R.string.vl_condition, "Fuel level low"))

        tap(s(R.string.vl_bind, "Mine"))
        see(s(R.string.vl_bound_to, "Mine"))
        assertEquals(vehicleId, app.repo.prefs.headUnitVehicleId)

        // Background monitoring asks for notifications first, then runs the service.
        while (shadowOf(app).nextStartedService != null) Unit
        tap(s(R.string.bg_on))
        allow(Manifest.permission.POST_NOTIFICATIONS)
        rule.runOnIdle { assertTrue(vm.prefs.backgroundMonitor) }
        assertEquals(VehicleMonitorService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        while (shadowOf(app).nextStoppedService != null) Unit
        tap(s(R.string.bg_off))
        assertEquals(VehicleMonitorService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertTrue(!app.repo.prefs.backgroundMonitor)

        tap(s(R.string.vl_unbind))
        see(s(R.string.vl_bind, "Mine"))
        assertNull(app.repo.prefs.headUnitVehicleId)
    }

    @Test fun monitorReportsTheCarToTheServerAndNotifiesInTheBackground() {
        lowOnFuel()
        CarStandIn.faults[7L] = "P0420"
        open(bound = true, background = true, CAR_INFO, CAR_ENERGY, CAR_DIAGNOSTICS, CAR_TIRES)
        // While the app is started it holds the monitor: the first read reaches the server.
        rule.await(10_000) {
            serverEvents().kinds().containsAll(listOf("reading:", "alert:VSFUELLOW", "dtc:P0420"))
        }
        // ...and comes back from it as the vehicle's events after a poll.
        rule.runOnIdle { vm.poll() }
        rule.await(10_000) {
            vm.events.filter { !HeadUnitOutbox.isLocal(it.id) }.map { it.type + ":" + it.code }
                .containsAll(listOf("alert:VSFUELLOW", "dtc:P0420"))
        }

        // The driver leaves the app; background monitoring keeps the service running.
        scenario.moveToState(Lifecycle.State.CREATED)
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .last { it.component?.className == VehicleMonitorService::class.java.name }
        // Meanwhile the driver refuels and a tire loses pressure.
        CarStandIn.values[287310853] = false
        CarStandIn.values[392168201] = mapOf(1 to 150f, 2 to 230f)
        CarStandIn.values[392168202] = mapOf(1 to 200f, 2 to 200f)
        val service = Robolectric.buildService(VehicleMonitorService::class.java, intent).create().startCommand(0, 1)

        val notices = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val alerts = { notices.allNotifications.filter { it.channelId == "car_alerts" } }
        repeat(500) { if (alerts().isEmpty()) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() } }
        val alert = alerts().single()
        assertEquals("Tire pressure low", alert.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("VSTIRELOW", alert.extras.getString(Notification.EXTRA_SUB_TEXT))

        val events = serverEvents()
        val fuel = events.single { it.getString("type") == "alert" && it.optString("code") == "VSFUELLOW" }
        assertTrue(events.kinds().contains("alert:VSTIRELOW"))
        assertEquals(fuel.getString("id"), events.single { it.getString("type") == "cleared" }.getString("clearedEventId"))
        service.destroy()
    }

    @Test fun scanReadsTheCarRevealsItsLinesAndRunsAgain() {
        lowOnFuel()
        open(bound = true, grants = arrayOf(CAR_INFO, CAR_ENERGY))
        rule.runOnIdle { vm.setOverlay(Overlay.Scan) }
        see(s(R.string.vl_group_energy))
        see("Fuel level low")
        // Energy needs attention; codes, tires, engine and odometer are open only to the manufacturer.
        see(count(R.plurals.scan_summary_attention, 1))
        see(count(R.plurals.scan_summary_locked, 4))

        CarStandIn.values[287310853] = false // refuelled
        tap(s(R.string.scan_again))
        see(s(R.string.scan_summary_clear))

        tap(s(R.string.scan_enter_code))
        rule.runOnIdle {
            assertNull(vm.overlay)
            assertEquals(Tab.CODE, vm.tab)
        }
    }

    @Test fun phoneScanShowsTheLastScanAndHowToScan() {
        open(bound = false)
        rule.runOnIdle { vm.setOverlay(Overlay.Scan) }
        see(s(R.string.scan_last_action))
        see(s(R.string.scan_never))
        see(s(R.string.scan_how_title))
        see(s(R.string.scan_how_phone))
        rule.runOnIdle { assertNull(vm.scanSnapshot) }
        // The car's head unit reports a stored code: after a sync the phone shows that scan.
        val dtc = HeadUnitEvent("dtc:P0420:1", "dtc", code = "P0420", codeStatus = "stored", measuredAt = Instant.now().toString())
        Jobs.json("POST", "/api/v1/vehicles/$vehicleId/head-unit/events",
            JSONObject().put("environment", "vehicle").put("events", JSONArray().put(dtc.toJson())).toString())
        rule.runOnIdle { vm.sync() }
        see("P0420")
        see(s(R.string.scan_by_phone))
    }

    @Test fun drivingRestrictsTheHeadUnitToItsGlanceAndParkingFreesIt() {
        lowOnFuel()
        open(bound = true, grants = arrayOf(CAR_INFO, CAR_ENERGY))
        // The walkie is on (started as its screen starts it, with no radio links here).
        Walkie.start(app, Settings("Driver", null, bluetooth = false, wifi = false))
        rule.await(10_000) { vm.events.any { it.type == "alert" } }
        // The live poll asks every fifth turn (4 s apart) until it holds a reading.
        rule.mainClock.advanceTimeBy(21_000)
        rule.await(10_000) { vm.live != null }

        CarStandIn.driving = true
        see(s(R.string.restricted_title))
        see(count(R.plurals.alerts_active_count, 1))
        see(s(R.string.live_a_fuel, ""))
        see(s(R.string.wk_hold))

        CarStandIn.driving = false
        rule.await(10_000) { !shows(s(R.string.restricted_title)) }
    }

    @Test fun phoneSpeedOverTheThresholdRestrictsTheScreenAndStoppingFreesIt() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        open(bound = false)
        val gps = shadowOf(app.getSystemService(LocationManager::class.java))
        fun fix(mps: Float) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 36.19; longitude = 44.01; accuracy = 5f; speed = mps
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        gps.simulateLocation(fix(15f))
        see(s(R.string.restricted_title))
        see(s(R.string.restricted_no_alerts))

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        gps.simulateLocation(fix(1f))
        rule.await(10_000) { !shows(s(R.string.restricted_title)) }
    }
}
