package app.veltanor.car

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.media.SoundPool
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.veltanor.car.core.ServiceRecord
import app.veltanor.car.ui.AppViewModel
import app.veltanor.car.ui.OdoPalette
import app.veltanor.car.ui.UiSounds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.util.UUID

/** Issue 10's jobs, each run from the app's start against stubs/server.py as a user runs it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp-land")
class MoreJobsTest {
    private val car = Jobs.vehicle()

    @get:Rule(order = 0) val server = UseServer()
    @get:Rule(order = 1) val prep = Prep { test ->
        val app = Jobs.app
        if (test != "centers") app.repo.saveVehicle(car)
        when (test) {
            "centers" -> {
                shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                shadowOf(app).checkActivities(true)
            }
            "assistant" -> app.repo.saveRecord(ServiceRecord(UUID.randomUUID().toString(), car.id, "2026-01-05", 5000.0,
                "oil_service", null, null, "Shop", 40.0, "USD", emptyList(), null, null, null, emptyList(), false, null, null, null, null))
        }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    private fun field(label: String) = rule.onNode(hasSetTextAction() and hasText(label))
    private fun top(s: String) = rule.text(s).fetchSemanticsNode().positionInRoot.y
    private fun offline() = Jobs.app.repo.updatePrefs { it.copy(serverUrl = Jobs.DEAD) }
    /** Waits for the first sync to have put the car on the server. */
    private fun synced() = rule.until { rule.vm.catalog != null && Jobs.app.repo.vehicles().all { !it.dirty } && !rule.vm.syncing }

    @Test fun centers() {
        rule.until { rule.vm.directory.centers.isNotEmpty() && !rule.vm.syncing }
        // The device stands in Erbil.
        shadowOf(rule.activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 36.19; longitude = 44.01; time = System.currentTimeMillis() })
        rule.text("Centers").performClick()
        // Nearest first from the device's fix: Erbil, then Baghdad.
        assertTrue(top("100m Road, near the Citadel") < top("Mansour, 14 Ramadan street"))
        // A chosen city: its centres only, measured from the city.
        rule.text("Basra").performClick()
        rule.waitText("About ")
        assertFalse(rule.shows("100m Road"))
        rule.text("All cities").performClick()
        // A service: who offers it, then diagnostics-only centres; the rest drop out.
        rule.text("Tires").performClick()
        rule.waitText("Diagnostics only")
        assertFalse(rule.shows("Ashar, corniche road"))
        // A centre banner opens its centre (filters cleared, focused first) and is reported.
        rule.text("Free brake check this month").performClick()
        rule.until { rule.vm.focusCenterId == 1 && rule.vm.centersService == null }
        assertTrue(top("Karrada, street 62") < top("100m Road, near the Citadel"))
        rule.until { Jobs.json("GET", "/api/v1/banners").getJSONArray("banners").getJSONObject(0).getInt("taps") == 1 }
        // Close hides a banner.
        rule.onAllNodesWithContentDescription("Close ad")[2].performClick()
        rule.until { !rule.shows("Keep your receipts in one place") }
        // No app to call with here: the app says so.
        rule.text("Call").performClick()
        rule.until { rule.vm.message?.resId == R.string.center_open_failed }
    }

    @Test fun codes() {
        synced()
        rule.text("Codes").performClick()
        field("Code, e.g. P0301").performTextReplacement("po420")
        rule.text("Explain").performClick()
        rule.waitText("Did you mean")
        rule.text("No reference for this code yet.").assertExists()
        rule.text("Use suggestion").performClick()
        rule.waitText("Catalyst efficiency below threshold (bank 1)")
        rule.text("What it means").assertExists()
        rule.text("Save to log").performScrollTo().performClick()
        rule.waitText("Saved to log")
        rule.text("Saved to log").assertIsNotEnabled()
        rule.until {
            Jobs.json("GET", "/api/v1/vehicles/${car.id}/log?after=0").getJSONArray("data").let { a ->
                (0 until a.length()).any { a.getJSONObject(it).optString("code") == "P0420" }
            }
        }
        // The kind reaches the lookup: no maker code P0420.
        rule.text("Maker code").performClick()
        rule.text("Explain").performClick()
        rule.waitText("No reference for this code yet.")
        // A maker code that means one thing in the engine module and another in the gearbox's.
        field("Code, e.g. P0301").performTextReplacement("P1B20")
        rule.text("Explain").performClick()
        rule.waitText("different modules")
        field("Module, if shown").performTextReplacement("TCM")
        rule.text("Explain").performClick()
        rule.waitText("Shift solenoid B performance")
        // No server: the catalog on the device answers.
        rule.text("Any").performClick()
        field("Module, if shown").performTextReplacement("")
        offline()
        field("Code, e.g. P0301").performTextReplacement("P0301")
        rule.text("Explain").performClick()
        rule.waitText("Offline: showing saved information.")
        rule.text("Cylinder 1 misfire detected").assertExists()
    }

    @Test fun assistant() {
        synced()
        rule.text("Assistant").performClick()
        rule.text("How much have I spent on this car?").performClick()
        rule.waitText("You have spent")
        rule.text("Service record").assertExists()
        field("Ask about your car").performTextReplacement("When was the oil changed?")
        rule.text("Ask").performClick()
        rule.waitText("Last oil")
        // A quick question in another language reaches the same intent.
        rule.runOnUiThread { rule.vm.setLanguage("fr"); rule.activity.recreate() }
        rule.waitText("Quel est le prochain")
        rule.text("Quel est le prochain entretien prévu ?").performClick()
        rule.waitText("Next: ")
        offline()
        rule.text("Quel est le prochain entretien prévu ?").performClick()
        rule.until { rule.vm.message?.resId == R.string.assistant_offline }
    }

    @Test fun capabilities() {
        rule.until { rule.vm.activeVariant != null }
        rule.text("Compatibility").performClick()
        rule.text("Read fault codes").assertExists()
        rule.text("Stored codes are readable from the head unit.").assertExists()
        rule.text("Stand-in workshop test", sub = true).assertExists()
        rule.text("Battery data").assertExists()
        rule.text("Not available").assertExists()
        rule.text("No reason given").assertExists()
        rule.text("Not yet checked on this car").assertExists()
        rule.text("Shown from your phone").assertExists()
        rule.text("Installing on this car isn't confirmed yet.").assertExists()
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun themes() {
        rule.until { rule.vm.catalog != null && rule.vm.ownThemes.isNotEmpty() }
        rule.text("Themes").performClick()
        rule.text("Sandstone").assertExists()
        rule.text("Harbor").assertExists()
        rule.text("Yours").assertExists()
        // Sandstone's page image is drawn; its tap sound, once on, plays at the next tap.
        assertNotEquals(ground(), pixel(0.8f, 0.9f))
        rule.text("On").performClick()
        rule.text("Day").performClick()
        val pool = UiSounds::class.java.getDeclaredField("pool").apply { isAccessible = true }
            .get(AppViewModel::class.java.getDeclaredField("uiSounds").apply { isAccessible = true }.get(rule.vm)) as SoundPool
        val tap = rule.vm.themeSoundFile!!.path
        shadowOf(pool).notifyPathLoaded(tap, true)
        assertTrue(shadowOf(pool).wasPathPlayed(tap))
        rule.text("Use").performClick() // Reed, the first theme not in use
        rule.until { rule.vm.activeTheme.id == "th_reed" }
        rule.text("No sound").assertExists()
        assertEquals(OdoPalette.of(rule.vm.activeTheme, false).background.toArgb(), ground())
        rule.text("Night").performClick()
        rule.until { rule.vm.prefs.nightMode == "night" }
        assertEquals(OdoPalette.of(rule.vm.activeTheme, true).background.toArgb(), ground())
        rule.text("Restore default").performClick()
        rule.until { rule.vm.activeTheme.id == "th_sandstone" && rule.vm.prefs.nightMode == "system" }
    }

    /** The colour drawn in the screen's bottom corner, where only the theme's ground shows. */
    private fun ground(): Int = pixel(0f, 1f)

    /** The colour drawn at a point of the screen, given as fractions of its width and height. */
    private fun pixel(x: Float, y: Float): Int {
        rule.waitForIdle()
        val v = rule.activity.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { v.draw(Canvas(bmp)) }
        return bmp.getPixel((x * v.width).toInt().coerceIn(4, v.width - 4), (y * v.height).toInt().coerceIn(4, v.height - 4))
    }
}
