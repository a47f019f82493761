package app.veltanor.car

import android.Manifest
import android.app.NotificationManager
import android.os.Bundle
import android.view.View
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import app.veltanor.car.ui.Overlay
import app.veltanor.car.ui.setOverlay
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.URLEncoder
import java.util.UUID

/** Issue 7's jobs, each run from the app's start against stubs/server.py as a user runs it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class AccountJobsTest {
    /** The seed's control document (stubs/data/control.json) with another minimum version. */
    private val control = """{"off":[],"order":[],"min":{"car":"%s"},"store":{"car":"https://store.example/app.veltanor.car"}}"""

    @get:Rule(order = 0) val server = UseServer()
    @get:Rule(order = 1) val prep = Prep({ it in setOf("firstRun", "pairing", "emailAndPassword") }) { test ->
        val app = Jobs.app
        when (test) {
            "pairing" -> app.repo.updatePrefs { it.copy(serverUrl = Jobs.DEAD) }
            "forcedUpdate" -> {
                // A build later than 0.1.4: the version it shows and compares is its own.
                shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionName = "0.1.9"
                Jobs.http("PUT", "/admin/control", control.format("9.0.0"))
            }
            "sync" -> app.repo.saveVehicle(Jobs.vehicle())
            "settings", "inboxAndPush" -> shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            "handoff" -> app.repo.register("h${UUID.randomUUID()}@test.example", "password1", null)
        }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    private fun said(res: Int) = rule.until { rule.vm.message?.resId == res }
    private fun offline(on: Boolean) = Jobs.app.repo.updatePrefs { it.copy(serverUrl = if (on) Jobs.DEAD else TestServer.url) }

    @Test fun firstRun() {
        // Each language recreates the screen in its own words: Sorani, then Arabic, right to left.
        rule.text("کوردی").performClick()
        rule.waitText("بەردەوامبوون")
        rule.text("العربية").performClick()
        rule.until { rule.vm.language == "ar" && rule.activity.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL }
        rule.text("متابعة").performClick()
        rule.text("التصفح كضيف").performScrollTo().performClick()
        rule.until { rule.vm.prefs.setupDone && rule.vm.prefs.token != null && !rule.vm.syncing }
        assertTrue(rule.vm.prefs.userIsGuest)
        // The guest is a device the server registered: its welcome message is there.
        assertEquals("Welcome", Jobs.json("GET", "/api/v1/me/notifications").getJSONArray("data").getJSONObject(0).getString("title"))
    }

    @Test fun pairing() {
        rule.text("Continue").performClick()
        // No server: no code, and a new one on demand once the server answers.
        rule.waitText("Couldn't get a code.")
        offline(false)
        rule.text("New code").performClick()
        rule.until { rule.vm.pairing != null }
        val p = rule.vm.pairing!!
        rule.waitText(p.code)
        val email = Jobs.account()
        // The QR's link shows the code; the code typed on the web pairing page claims it.
        assertTrue(p.code in Jobs.http("GET", p.url, token = null).second)
        val form = "code=${p.code}&email=${URLEncoder.encode(email, "UTF-8")}&password="
        val page = TestServer.url + "/pair"
        assertEquals(401, Jobs.http("POST", page, form + "password2", null, "application/x-www-form-urlencoded").first)
        assertEquals(200, Jobs.http("POST", page, form + "password1", null, "application/x-www-form-urlencoded").first)
        rule.until { rule.vm.prefs.setupDone }
        assertEquals(email, rule.vm.prefs.userEmail)
        assertFalse(rule.vm.prefs.userIsGuest)
    }

    @Test fun emailAndPassword() {
        val taken = Jobs.account()
        rule.text("Continue").performClick()
        rule.text("Type email and password").performScrollTo().performClick()
        fun submit(button: String, email: String, password: String) {
            field("Email").performTextReplacement(email)
            field("Password").performTextReplacement(password)
            rule.text(button).performClick()
        }
        field("Email").performTextReplacement(taken)
        field("Password").performTextReplacement("passwor")
        rule.text("Log in").assertIsNotEnabled()
        field("Password").performTextReplacement("password")
        rule.text("Log in").assertIsEnabled()
        submit("Log in", taken, "password2")
        said(R.string.error_invalid_credentials)
        rule.waitText("Wrong email or password.")
        submit("Create account", taken, "password2")
        said(R.string.error_email_taken)
        offline(true)
        submit("Log in", taken, "password1")
        said(R.string.error_network)
        offline(false)

        val email = "n${UUID.randomUUID()}@test.example"
        submit("Create account", email, "password3")
        rule.until { rule.vm.prefs.setupDone && !rule.vm.prefs.userIsGuest }
        assertEquals(email, rule.vm.prefs.userEmail)
        assertEquals(200, Jobs.http("POST", "/api/v1/auth/login", """{"email":"$email","password":"password3"}""").first)

        // Log out from Settings: a guest again, on a new device.
        val device = rule.vm.prefs.deviceId
        rule.text("Settings").performClick()
        rule.text("Log out").performClick()
        rule.until { rule.vm.prefs.userIsGuest && rule.vm.prefs.token != null && !rule.vm.busy }
        assertNotEquals(device, rule.vm.prefs.deviceId)

        // A guest adding a car meets the same form; logging in works.
        rule.runOnUiThread { rule.vm.setOverlay(Overlay.AddVehicle) }
        rule.text("Type email and password").performScrollTo().performClick()
        submit("Log in", taken, "password1")
        rule.until { rule.vm.prefs.userEmail == taken }
    }

    @Test fun forcedUpdate() {
        try {
            rule.waitText("Update needed")
            rule.text("store.example/app.veltanor.car", sub = true).assertExists()
            rule.text("0.1.9", sub = true).assertExists()
            Jobs.http("PUT", "/admin/control", control.format("0.1.5"))
            rule.text("Check again").performClick()
            rule.until { rule.vm.mustUpdateTo == null }
            assertFalse(rule.shows("Update needed"))
        } finally {
            Jobs.http("PUT", "/admin/control", control.format("0.0.1"))
        }
    }

    @Test fun sync() {
        rule.until { rule.vm.prefs.lastSyncAt != null && !rule.vm.syncing }
        val vehicle = rule.vm.vehicles.single()
        // The server makes an event; the 8-s poll brings it while the app is resumed.
        Jobs.json("POST", "/api/v1/sim/vehicles/${vehicle.id}/trigger", """{"scenario":"known_code"}""")
        rule.until { rule.vm.events.isNotEmpty() }
        rule.text("Settings").performClick()
        rule.waitText("Synced ")
        // A step the server refuses: its error code shows.
        Jobs.app.repo.saveVehicle(vehicle.copy(nickname = "x".repeat(81), dirty = true))
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.waitText("Sync failed (", sub = true)
        rule.text("validation_failed", sub = true).assertExists()
        offline(true)
        rule.onNodeWithContentDescription("Refresh").performClick()
        rule.waitText("No internet")
        assertEquals(false, rule.vm.online)
    }

    @Test fun settings() {
        rule.until { rule.vm.entitlements != null && !rule.vm.syncing }
        rule.text("Settings").performClick()
        // The plan as the server reports it: unpaid.
        rule.text("free", sub = true).assertExists()
        assertEquals("none", Jobs.json("GET", "/api/v1/me/entitlements").getString("status"))
        // Push: on, but no push token here.
        rule.text("On").performClick()
        said(R.string.push_none)
        assertTrue(rule.vm.prefs.push)
        rule.text("Off").performClick()
        rule.until { !rule.vm.prefs.push }
        // The server address: away and back.
        field("Server address").performTextReplacement(Jobs.DEAD)
        rule.text("Save").performClick()
        rule.until { rule.vm.online == false }
        field("Server address").performTextReplacement(TestServer.url)
        rule.text("Save").performClick()
        rule.until { rule.vm.online == true && rule.vm.prefs.token != null }
        rule.text("Licenses").performScrollTo().performClick()
        rule.waitText("DejaVu Sans")
        rule.onNodeWithContentDescription("Back").performClick()
        rule.text("Español").performClick()
        rule.waitText("Ajustes")
        rule.text("Français").performClick()
        rule.until { rule.vm.language == "fr" }
        rule.waitText("Réglages")
    }

    @Test fun inboxAndPush() {
        rule.until { rule.vm.prefs.token != null && !rule.vm.syncing }
        val id = Jobs.json("GET", "/api/v1/me/notifications").getJSONArray("data").getJSONObject(0).getLong("id")
        rule.text("Settings").performClick()
        rule.text("On").performClick()
        rule.until { rule.vm.prefs.push }
        val push = Robolectric.buildService(PushService::class.java).create().get()
        push.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", "Service due"); putString("gcm.n.body", "Oil soon"); putString("id", "$id")
        }))
        val posted = shadowOf(Jobs.app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("messages", posted.channelId)
        val tap = shadowOf(posted.contentIntent).savedIntent
        val opened = Jobs.served("/me/push/opened")
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, tap) }
        rule.waitText("Welcome")
        rule.text("Inbox").assertExists()
        rule.until { Jobs.served("/me/push/opened") == opened + 1 }
        // Loading fails: the inbox says so and retries.
        rule.onNodeWithContentDescription("Back").performClick()
        rule.until { !rule.shows("Messages about") }
        offline(true)
        rule.runOnUiThread { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, tap) }
        rule.waitText("Couldn't load messages.")
        offline(false)
        rule.text("Refresh").performClick()
        rule.waitText("Welcome")
    }

    @Test fun handoff() {
        rule.until { rule.vm.prefs.token != null && !rule.vm.syncing }
        rule.text("Settings").performClick()
        rule.text("Continue on your phone").performClick()
        rule.until { rule.vm.handoff != null }
        val url = rule.vm.handoff!!.url
        rule.text(url, sub = true).assertExists()
        rule.onNodeWithContentDescription("QR code").assertExists()
        // The link works once on the server.
        assertEquals(200, Jobs.http("GET", url, token = null).first)
        assertEquals(410, Jobs.http("GET", url, token = null).first)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.until { rule.vm.handoff == null }
        offline(true)
        rule.text("Continue on your phone").performClick()
        rule.waitText("Couldn't get a code.")
    }
}
