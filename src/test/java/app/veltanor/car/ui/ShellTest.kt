/*
 * Drives MainActivity on a wide landscape screen against the test server: the first-run language
 * screen, then the rail's Log tab, a Home tile that opens an overlay, and the back press that
 * closes it. The server rule has order 0, so it starts before the compose rule launches the
 * activity.
 */
package app.veltanor.car.ui

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import app.veltanor.car.MainActivity
import app.veltanor.car.UseServer
import app.veltanor.car.await
import app.veltanor.car.core.LogIds
import app.veltanor.car.core.Vehicle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's shell: it starts on the first run; the rail and the home tiles open screens; back closes an overlay. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1040dp-h600dp-land")
class ShellTest {
    @get:Rule(order = 0) val server = UseServer()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read through the activity on each access, so it returns the current activity's view model.
     */
    private val vm get() = rule.activity.vm

    @Test fun startsOnTheFirstRunThenTheRailAndTilesOpenScreensAndBackClosesTheOverlay() {
        rule.onNodeWithText("Pick your language", substring = true).assertExists()
        rule.onNodeWithText("Continue").assertExists()

        // The first sync must end before setup is finished and a vehicle is added. Both calls run
        // on the UI thread.
        rule.await { !vm.syncing }
        rule.runOnUiThread {
            vm.finishSetup()
            vm.addVehicle(Vehicle(LogIds.random(), "v_aldra_16_2019", null, "Mine", null, null, null, "IQ", null, null, null))
        }
        // Tabs are matched by text and the Tab role together, so a tile or label with the same
        // text cannot be clicked instead.
        rule.onNode(hasText("Log") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        rule.onNodeWithText("Add note").assertExists()
        assertEquals(Tab.LOG, vm.tab)

        rule.onNode(hasText("Home") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        // Reminders may lie outside the visible tiles, so it is scrolled into view before the
        // click.
        rule.onNodeWithText("Reminders").performScrollTo().performClick()
        assertEquals(Overlay.Reminders, vm.overlay)
        // Let the screen's cross-fade settle so the shell's back handler is armed.
        rule.mainClock.advanceTimeBy(1_000)
        // Back goes through the activity's dispatcher. It must close the overlay and leave the
        // Home tab selected.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
        assertNull(vm.overlay)
        assertEquals(Tab.HOME, vm.tab)
    }
}
