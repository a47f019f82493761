/*
 * Tests the pure rules behind Home: which events count as open alerts, how provider state and
 * alert count map to a HomeStatus, and which odometer value is shown. It also covers mile and km
 * conversion with a per-vehicle unit choice, and the catalog picker's search. The last test goes
 * through Jobs.json: it registers a device, creates a vehicle and triggers seeded simulator
 * readings. It then checks the live vitals warnings, and that only a reading from a real car moves
 * the stored odometer.
 */
package app.veltanor.car.core

import app.veltanor.car.Jobs
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.Instant
import java.util.UUID

/** The rules behind the Home jobs: dashboard status, odometer units, the picker's search, the odometer and live warnings. */
class HomeRulesTest {
    /**
     * Builds a simulator event; an urgency, when given, travels inside an Explanation, and without
     * one the event carries no urgency at all.
     */
    private fun event(id: String, seq: Long, type: String, cleared: String? = null, urgency: String? = null,
                      readings: Readings? = null) =
        CarEvent(id, seq, type, "simulator", true, null, null, null, null, null, null, null, readings, cleared, null, null,
            urgency?.let { Explanation(null, null, null, null, it, false, null, null, null, null, null, null, emptyList(),
                null, null, null, null, null, null, null, null) }, null)

    @Test fun dashboardStatusPutsTheLinkBeforeTheOpenAlerts() {
        val events = listOf(
            event("a", 1, "dtc", urgency = "stop_safely"), event("b", 2, "alert", urgency = "check_soon"),
            event("c", 3, "dtc", urgency = "info"), event("x", 4, "cleared", cleared = "a"),
            event("r1", 5, "reading", readings = Readings(100.0, null, null, true)), event("r2", 6, "reading"),
            event("l", 7, "link_status"),
        )
        // The cleared event x closes a, and readings and link status are not alerts, so c and b
        // remain, highest sequence first.
        val open = HomeLogic.activeAlerts(events)
        assertEquals(listOf("c", "b"), open.map { it.id })
        // check_soon outranks info, and an event with no explanation has no urgency, so the answer
        // is null.
        assertEquals("check_soon", HomeLogic.highestUrgency(open))
        assertNull(HomeLogic.highestUrgency(listOf(event("z", 1, "dtc"))))
        // A reading without values is not the last reading.
        assertEquals("r1", HomeLogic.lastReading(events)?.id)

        fun status(key: String?, state: String, alerts: Int) =
            HomeLogic.status(key?.let { ProviderState(it, state, null, null) }, alerts)
        // With no provider, or the key "none", neither the state nor the alert count matters.
        assertEquals(HomeStatus.NO_PROVIDER, status(null, "connected", 2))
        assertEquals(HomeStatus.NO_PROVIDER, status("none", "connected", 0))
        assertEquals(HomeStatus.AUTH_EXPIRED, status("simulator", "auth_expired", 2))
        assertEquals(HomeStatus.DEVICE_OFFLINE, status("head_unit", "offline", 2))
        assertEquals(HomeStatus.STALE, status("simulator", "stale", 2))
        assertEquals(HomeStatus.OK_WITH_ALERTS, status("simulator", "connected", 2))
        assertEquals(HomeStatus.OK_NO_ALERTS, status("simulator", "connected", 0))

        // A simulated reading fills in a car without a number but never overrides the owner's.
        assertEquals(1200.0, Stats.shownOdometer(1000.0, 1200.0, false)!!.km, 0.0)
        assertEquals(1000.0, Stats.shownOdometer(1000.0, 5000.0, true)!!.km, 0.0)
        // With no owner number, the simulated reading is shown and flagged as simulated.
        assertTrue(Stats.shownOdometer(null, 5000.0, true)!!.simulated)
        assertNull(Stats.shownOdometer(null, null, false))
    }

    @Test fun odometerUnitsConvertWholeNumbersAndFollowEachVehicle() {
        // 100 miles is about 160.9 km, rounded to 161, and input with decimals gives an empty
        // string.
        assertEquals("161", OdoUnits.typedToKm("100", miles = true))
        assertEquals("100", OdoUnits.typedToKm("100", miles = false))
        assertEquals("", OdoUnits.typedToKm("12.5", miles = false))
        // 1,000 km is about 621.4 miles, rounded to 621; 161 km converts back to about 100.04,
        // which rounds to 100.
        assertEquals("621", OdoUnits.kmToTyped("1000", miles = true))
        // Whole miles survive the trip through km.
        assertEquals("100", OdoUnits.kmToTyped(OdoUnits.typedToKm("100", true), miles = true))
        assertEquals("", OdoUnits.kmToTyped("", miles = true))

        val store = HashMap<String, String>()
        // The unit choices live in a key-value store, reached through getter and setter lambdas.
        val units = OdoUnits({ store[it] }, { k, v -> store[k] = v })
        units.set(null, true)
        // adopt gives this new car the choice that was set with a null vehicle.
        units.adopt("a")
        assertTrue(units.miles("a"))
        // The global choice went to the first new car; the next one starts in km.
        units.adopt("b")
        assertFalse(units.miles("b"))
        units.set("b", true)
        units.set("a", false)
        // Adopting a car that already has its own choice keeps that choice.
        units.adopt("a")
        assertFalse(units.miles("a"))
        assertTrue(units.miles("b"))
        // A vehicle that was never adopted or set reads as km.
        assertFalse(units.miles("unknown"))
    }

    @Test fun pickerSearchRanksExactNamesFirstFoldsArabicAndCapsItsHits() {
        val makes = listOf(Make("corvan", mapOf("en" to "Corvan"), listOf("corvan motors")),
            Make("near", mapOf("en" to "Nearby", "ar" to "نيربي"), emptyList(), near = true))
        fun model(id: String, make: String, en: String, ar: String? = null) =
            CarModel(id, make, emptyMap(), listOfNotNull("en" to en, ar?.let { "ar" to it }).toMap(), emptyList(), emptyMap(), null)
        // Eighty filler models under the near make exercise the result cap.
        val models = listOf(model("aldrax", "near", "Aldrax"), model("aldra", "corvan", "Aldra", "ألدرا")) +
            (1..80).map { model("m$it", "near", "Series $it") }
        val catalog = Catalog(1, 1, emptyList(), emptyList(), makes, models, emptyList(), emptyList(), emptyList())

        // The exact name beats a prefix hit from a near make; make and model words combine.
        assertEquals(listOf("aldra", "aldrax"), catalog.index.search("aldra", 60).map { it.id })
        // "corvan" matches the make and "ald" is a prefix of a model name, and only Aldra belongs
        // to that make.
        assertEquals(listOf("aldra"), catalog.index.search("corvan ald", 60).map { it.id })
        // Arabic folding lets this spelling, whose first letter differs from the stored Arabic
        // name, still find Aldra.
        assertEquals(listOf("aldra"), catalog.index.search("الدرا", 60).map { it.id })
        // All eighty series models match, and the result is cut at the limit of 60.
        assertEquals(60, catalog.index.search("series", 60).size)
        assertTrue(catalog.index.search("  ", 60).isEmpty())
        // Case and the hyphen are folded away, so the make's alias matches.
        assertTrue(SearchText.makeMatches("Corvan-Motors", makes[0]))
        assertFalse(SearchText.makeMatches("talmira", makes[0]))
    }

    @Test fun onlyARealReadingRaisesTheOdometerAndTheLiveVitalsWarnPastTheirLimits() {
        // Registering with a random id and secret returns the token that every later call sends.
        val token = Jobs.json("POST", "/api/v1/devices/register",
            """{"deviceId":"${UUID.randomUUID()}","deviceSecret":"${UUID.randomUUID()}"}""", null).getString("token")
        val id = UUID.randomUUID().toString()
        fun call(method: String, path: String, body: Any? = null) = Jobs.json(method, "/api/v1$path", body?.toString(), token)
        fun odometer() = call("GET", "/vehicles").getJSONArray("data").getJSONObject(0).getDouble("odometerKm")
        // This is the owner's own odometer number, which the later simulated and emulator readings
        // must leave alone.
        call("PUT", "/vehicles/$id", """{"variantId":"v_aldra_16_2019","odometerKm":131250}""")
        var before: Double? = null
        // For each of 40 seeded readings, the expected warnings are recomputed from the reading's
        // own values and compared in order.
        for (seed in 1..40) {
            call("POST", "/sim/vehicles/$id/trigger", """{"scenario":"reading","seed":$seed}""")
            val live = LiveReading.parse(call("GET", "/vehicles/$id/live"))!!
            val coolant = live.coolant!!
            // The thresholds are: coolant at 105 or more, oil at 125 or more, voltage below 12.2
            // or above 15.0, speed above 120, and a coolant rise of 15 or more over the previous
            // reading, which the first reading cannot raise.
            val warned = listOfNotNull("coolant".takeIf { coolant >= 105 }, "oil".takeIf { live.oil!! >= 125 },
                "volt_low".takeIf { live.volt!! < 12.2 }, "volt_high".takeIf { live.volt!! > 15.0 }, "speed".takeIf { live.speed!! > 120 },
                "coolant_fast".takeIf { before?.let { coolant - it >= 15 } == true })
            assertEquals(warned, live.alerts.map { it.kind })
            // Only a coolant reading of 115 or more makes an alert urgent.
            assertEquals(coolant >= 115, live.alerts.any { it.urgent })
            before = coolant
        }
        // Simulated readings, and the emulator's, never raise the owner's number; the car's own does.
        assertEquals(131250.0, odometer(), 0.0)
        // Posts one head-unit reading of 140,000 km, tagged with the given environment.
        fun headUnit(environment: String) = call("POST", "/vehicles/$id/head-unit/events", JSONObject().put("environment", environment)
            .put("events", JSONArray().put(HeadUnitEvent("reading:$environment", "reading", measuredAt = Instant.now().toString(),
                odometerKm = 140000.0).toJson())))
        headUnit("emulator")
        assertEquals(131250.0, odometer(), 0.0)
        headUnit("vehicle")
        assertEquals(140000.0, odometer(), 0.0)
    }
}
