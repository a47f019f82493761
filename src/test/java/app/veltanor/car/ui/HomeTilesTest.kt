/*
 * Tests the Home tile list built from an AppControl, the year span the vehicle picker shows for a
 * set of variants, and that each hero pattern can draw into a zero-height canvas. The tile and
 * span checks compare plain results. The pattern check only requires every draw to finish within
 * the timeout without throwing.
 */
package app.veltanor.car.ui

import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import app.veltanor.car.core.AppControl
import app.veltanor.car.core.Bidi
import app.veltanor.car.core.Variant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Year

/** The Home tiles' order and switches, the picker's production spans, and the hero's patterns. */
@RunWith(RobolectricTestRunner::class)
class HomeTilesTest {
    @Test fun tilesFollowTheControlOrderWithoutSwitchedOffToolsAndFuelNeedsATank() {
        val all = listOf("records", "reminders", "battery", "assistant", "documents", "finance", "expenses", "tank", "obd",
            "walkie", "inbox")
        // With no control, all eleven tools appear in their default order. Without a tank, only
        // the tank tile drops out.
        assertEquals(all, homeTiles(AppControl.NONE, hasTank = true).map { it.tool.key })
        assertEquals(all - "tank", homeTiles(AppControl.NONE, hasTank = false).map { it.tool.key })
        // Switched-off keys are removed, including work, which is not a tile at all. With inbox
        // and records ordered, inbox comes first and records moves to the end, while the rest keep
        // their default order.
        val control = AppControl(off = setOf("finance", "walkie", "work"), order = listOf("inbox", "records"))
        assertEquals(listOf("inbox", "reminders", "battery", "assistant", "documents", "expenses", "obd", "records"),
            homeTiles(control, hasTank = false).map { it.tool.key })
    }

    @Test fun pickerSpansRunFromTheFirstToTheLastYearAndStayOpenWhileMade() {
        fun v(from: Int?, to: Int?) = Variant("v$from$to", "m", from, to, emptyMap(), "ice", null, null, null, emptyList(),
            emptyList(), null)
        // Several variants give the earliest start and the latest end joined by an en dash,
        // wrapped left-to-right through Bidi. A single year prints alone.
        assertEquals(Bidi.ltr("2014–2023"), madeIn(listOf(v(2019, 2023), v(2014, 2018))))
        assertEquals(Bidi.ltr("2019"), madeIn(listOf(v(2019, 2019))))
        // An end year after the current year, or no end year, counts as still being made and
        // prints an ellipsis. A missing start gives no span at all.
        assertEquals(Bidi.ltr("2019–…"), madeIn(listOf(v(2019, Year.now().value + 1))))
        assertEquals(Bidi.ltr("2019–…"), madeIn(listOf(v(2019, null))))
        assertNull(madeIn(listOf(v(null, 2020))))
    }

    /**
     * The timeout turns a pattern that loops without end at zero height into a failure instead of
     * a hung run.
     */
    @Test(timeout = 20_000) fun everyPatternDrawsIntoBoundsWithNoHeight() {
        // As the hero's box collapses: wide, no height, the reveal under way.
        val canvas = Canvas(android.graphics.Canvas())
        for (pattern in listOf("bricks", "dunes", "reeds", "stars", "waves", "weave", "lines"))
            CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, canvas, Size(400f, 0f)) {
                themePattern(pattern, Color.Red, progress = 0.5f, phase = 0.3f)
            }
    }
}
