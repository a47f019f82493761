package app.veltanor.walkie

import app.veltanor.car.RelayPeer
import app.veltanor.car.core.Radar
import app.veltanor.car.core.RadarNote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The radar: the relay's answer with its reciprocity and reach, the app's reading of it, and the note it shows. */
@RunWith(RobolectricTestRunner::class)
class RadarTest {
    @Test fun theRelayShowsShownCarsWithin500mOnlyToTheShown() {
        val room = Room.of(Room.newCode())!!
        val me = RelayPeer(room, "52.52000,13.40500").open()
        val east = RelayPeer(room, "52.52000,13.40700").open()  // 135 m east
        val shy = RelayPeer(room, "52.51900,13.40500").open()   // 111 m south
        val far = RelayPeer(room, "52.52600,13.40500").open()   // 667 m north
        val elsewhere = RelayPeer(Room.of(Room.newCode())!!, "52.52000,13.40501").open()
        try {
            east.near(true, "Red Van"); far.near(true, "Far"); shy.near(false, "Shy"); elsewhere.near(true, "Other")
            // Hidden, I see nobody, only how many are near; shown, the shown ones with distance and bearing.
            assertEquals("""{"shown":false,"near":[],"hidden":2}""", me.near(false, "").toString())
            val seen = Near.parse(me.near(true, "Mine").toString())!!
            assertEquals(Near(true, listOf(Spot(java.lang.Long.toHexString(east.session), 135, 90, "Red Van")), 1), seen)
            // And they see me, by the car I showed.
            assertEquals("Mine", east.near(true, "Red Van").getJSONArray("near").getJSONObject(0).getString("car"))
        } finally {
            listOf(me, east, shy, far, elsewhere).forEach { it.close() }
        }
    }

    @Test fun theAppReadsTheAnswerLenientlyAndPicksItsNote() {
        val near = Near.parse("""{"shown":true,"hidden":-2,"near":[{"id":"00AB","m":700,"b":-90,"car":"Red\u0007 Van"},
            {"id":12,"m":1,"b":1},{"id":"xyz","m":1,"b":1},{"id":"c","m":5},{"id":"d","m":-4,"b":725,"car":null}]}""")!!
        assertEquals(Near(true, listOf(Spot("ab", 500, 270, "Red Van"), Spot("d", 0, 5, "")), 0), near)
        assertNull(Near.parse("not json"))
        assertEquals("0", Near.key("000"))
        assertEquals("Red%20Van%C3%A9", Near.carHeader("  Red Vané "))
        // The car travels only when shown.
        assertEquals(listOf("0", ""), Near.headers("t", "c", "s", false, "Red Van").let { listOf(it["X-Walkie-Show"], it["X-Walkie-Car"]) })
        // No relay, no answer yet, hidden (with or without others), shown with nobody (with or without others), spots.
        assertEquals(listOf(RadarNote.NEEDS, RadarNote.WAIT, RadarNote.HIDDEN, RadarNote.OFF, RadarNote.OTHERS, RadarNote.EMPTY, null),
            listOf(Radar.note(false, true, true, 1, 0), Radar.note(true, false, true, 1, 0), Radar.note(true, true, false, 0, 2),
                Radar.note(true, true, false, 0, 0), Radar.note(true, true, true, 0, 1), Radar.note(true, true, true, 0, 0),
                Radar.note(true, true, true, 1, 0)))
        // The map: north up, east right; the edge is 500 m, the centre keeps a margin.
        val (x, y) = Radar.place(500, 90, 100f)
        assertEquals(100f, x, 0.01f); assertEquals(0f, y, 0.01f)
        assertEquals(-17f, Radar.place(0, 0, 100f).second, 0.01f)
        assertFalse(Radar.inside(90f, 20f, 100f) > 80f)
    }
}
