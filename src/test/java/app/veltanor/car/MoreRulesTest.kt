/*
 * Checks the rules under the centres, codes, themes and compatibility screens without driving the
 * UI. Centre ranking, fault routing and catalog parsing are called on objects built in the test.
 * Code explanations go through a Repo on a temporary folder, and theme choice goes through an
 * AppViewModel on the shared app; both reach the test server that the outer rule keeps running.
 */
package app.veltanor.car

import android.os.Looper
import app.veltanor.car.core.Catalog
import app.veltanor.car.core.CityRef
import app.veltanor.car.core.Directory
import app.veltanor.car.core.FaultRoute
import app.veltanor.car.core.GeoPoint
import app.veltanor.car.core.Origin
import app.veltanor.car.core.ServiceCenter
import app.veltanor.car.data.Repo
import app.veltanor.car.data.Store
import app.veltanor.car.data.UrlConnectionTransport
import app.veltanor.car.ui.AppViewModel
import app.veltanor.car.ui.CentersFocusComparator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The rules issue 10's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class MoreRulesTest {
    /**
     * With order 0 the server rule wraps the temporary folder, so the server is up before any
     * folder exists and stays up until after the folder is gone.
     */
    @get:Rule(order = 0) val server = UseServer()
    @get:Rule(order = 1) val tmp = TemporaryFolder()

    /**
     * Builds a centre named "c" plus its id in English. Verified, rating and makes default to
     * false, null and none, so each case sets only the trait it tests.
     */
    private fun center(id: Int, city: String, at: GeoPoint?, vararg services: String, verified: Boolean = false,
                       rating: Double? = null, makes: List<String> = emptyList()) =
        ServiceCenter(id, mapOf("en" to "c$id"), city, point = at, services = services.toList(), makeIds = makes,
            verified = verified, ratingAverage = rating)

    @Test fun centresRankByFitThenDistanceAndFaultsRouteByLongestPrefix() {
        val here = GeoPoint(33.30, 44.40)
        // Seen from here, centre 1 lies about 0.93 km east and centre 2 under 0.01 km beyond it.
        // Centre 3 is about 11 km north and offers only diagnostics. Centre 4 has no point of its
        // own, centre 5 has neither a point nor a known city, and centre 6 offers only oil.
        val dir = Directory(
            centers = listOf(
                center(1, "bgd", GeoPoint(33.30, 44.41), "tires"),
                center(2, "bgd", GeoPoint(33.30, 44.4101), "tires", verified = true),  // within 0.05 km of 1
                center(3, "bgd", GeoPoint(33.40, 44.40), "diagnostics", rating = 4.9),
                center(4, "erb", null, "tires", "brakes"),                                // only its city's point
                center(5, "nowhere", null, "tires"),                                      // no distance at all
                center(6, "bgd", GeoPoint(33.31, 44.40), "oil"),
            ),
            cities = listOf(CityRef("bgd", emptyMap(), GeoPoint(33.31, 44.37)), CityRef("erb", emptyMap(), GeoPoint(36.19, 44.01))),
            routing = listOf(FaultRoute("P", listOf("engine", "diagnostics")), FaultRoute("P0A", listOf("hybrid_ev")),
                FaultRoute("C", listOf("brakes"))),
        )
        // Asking for tires leaves out centre 6, which offers neither tires nor diagnostics.
        val ranked = dir.rank(Origin(here), listOf("tires"))
        // Offering the service first, nearest first (a near tie goes to the verified one), then
        // unknown distances, then diagnostics only; a centre with neither drops out.
        assertEquals(listOf(2, 1, 4, 5, 3), ranked.map { it.center.id })
        // Centre 4's distance is taken from its city's point and centre 5 has none, so both read
        // approximate. Distances from the device's own point do not.
        assertEquals(listOf(false, false, true, true, false), ranked.map { it.approximate })
        assertNull(ranked.single { it.center.id == 5 }.km)
        // The diagnostics-only centre ends the list, carrying fit 2.
        assertEquals(2, ranked.last().fit)
        // A chosen city: its centres only, every distance approximate from the city's point.
        val city = dir.rank(Origin(dir.city("bgd")!!.point, true, "bgd"), cityKey = "bgd")
        // With no service asked, centre 6 stays in, while 4 and 5 drop out because they lie in
        // other cities.
        assertEquals(setOf(1, 2, 3, 6), city.map { it.center.id }.toSet())
        assertTrue(city.all { it.approximate })
        // The make's specialist wins a tie; a focused centre goes first, the rest keep their order.
        val tie = Directory(listOf(center(7, "x", here, "oil"), center(8, "x", here, "oil", makes = listOf("corvan"))))
        // Both centres stand at the same point and offer the same service, so only the make
        // decides: 8 lists corvan and goes first.
        assertEquals(listOf(8, 7), tie.rank(Origin(here), makeId = "corvan").map { it.center.id })
        // The comparator lifts centre 3 to the front. sortedWith is stable, so 2, 1, 4 and 5 keep
        // the rank's order.
        assertEquals(listOf(3, 2, 1, 4, 5), ranked.sortedWith(CentersFocusComparator(3)).map { it.center.id })

        // The code is trimmed and read without regard to case, and the longer prefix P0A beats P.
        assertEquals(listOf("hybrid_ev"), dir.servicesForCode(" p0a80 "))
        assertEquals(listOf("engine", "diagnostics"), dir.servicesForCode("P0301"))
        // A code that no route matches falls back to diagnostics alone.
        assertEquals(listOf("diagnostics"), dir.servicesForCode("U0100"))
        // When a service list is passed, the result is that list rather than the C route's brakes.
        assertEquals(listOf("oil"), dir.servicesForCode("C0035", listOf("oil")))
    }

    @Test fun codesFallBackToTheDeviceCatalogWhenTheServerIsAway() {
        // A Repo on its own fresh folder, so nothing cached by other tests reaches it.
        val repo = Repo(Store(tmp.newFolder(), TestServer.url), UrlConnectionTransport(null), "0.1.4", 1,
            systemLanguageTags = { listOf("en") })
        // The sync fills the device's catalog, which the lookups made after the server is gone
        // answer from.
        repo.syncAll()
        // The server's answer: its own suggestion for a letter I typed for a one.
        val online = repo.explain("p0i28", null, null, null)
        assertEquals("P0128" to "i_one_confusion", online.suggestion?.let { it.correctedCode to it.reason })
        assertFalse(online.offline)
        // Pointing the prefs at the dead address makes later requests fail, so explain has to
        // answer from the device.
        repo.updatePrefs { it.copy(serverUrl = Jobs.DEAD) }
        val local = repo.explain("P0301", "dtc_standard", null, null)
        assertTrue(local.offline)
        assertEquals("matched" to "Cylinder 1 misfire detected", local.result to local.explanation?.title)
        // The kind argument narrows the local lookup too: the same code read as a maker code finds
        // no reference.
        assertEquals("no_reference", repo.explain("P0301", "oem_code", null, null).result)
    }

    @Test fun themeChoiceFallsBackToTheDefaultAndRestoringResetsNightMode() {
        val vm = AppViewModel(Jobs.app)
        val looper = shadowOf(Looper.getMainLooper())
        // Polls for up to 200 rounds while the catalog, the user's own themes or a sync are still
        // pending; each round advances the main looper 50 ms and sleeps 20 ms of real time. Once
        // everything is ready, the remaining rounds do nothing. If it never gets ready, the
        // assertions below fail instead.
        repeat(200) { if (vm.catalog == null || vm.ownThemes.isEmpty() || vm.syncing) { looper.idleFor(Duration.ofMillis(50)); Thread.sleep(20) } }
        // The catalog's two themes come first, then the user's own.
        assertEquals(listOf("th_sandstone", "th_reed", "my_harbor"), vm.availableThemes.map { it.id })
        assertEquals("th_sandstone", vm.activeTheme.id)
        vm.selectTheme("my_harbor")
        assertEquals("my_harbor", vm.activeTheme.id)
        // An id that no theme has falls back to the default, Sandstone.
        vm.selectTheme("th_gone")
        assertEquals("th_sandstone", vm.activeTheme.id)
        vm.selectTheme("th_reed")
        vm.setNightMode("night")
        // Restoring runs after a different theme and night mode are set, so both have to change
        // back.
        vm.restoreDefaultTheme()
        assertEquals("th_sandstone" to "system", vm.activeTheme.id to vm.prefs.nightMode)
        // A variant's theme list keeps the default and drops themes not for the car's screen.
        val c = Catalog.parse("""{"revision":1,"themes":[${theme("a", true, "phone")},${theme("b", false, "car_app")},
            ${theme("c", false, "phone")},${theme("d", false, null)}],"variants":[{"id":"v","modelId":"m","themeIds":["d"]},
            {"id":"w","modelId":"m","themeIds":[]}]}""")
        assertEquals(listOf("d"), c.themesFor(c.variants[0]).map { it.id })
        // With an empty list the variant gets every theme not limited to the phone, so a is
        // dropped even though it is the default.
        assertEquals(listOf("b", "d"), c.themesFor(c.variants[1]).map { it.id })
    }

    /**
     * Builds one theme's JSON with the same colours for light and dark. A null target gives an
     * empty appliesTo array.
     */
    private fun theme(id: String, default: Boolean, appliesTo: String?): String {
        val colors = """{"background":"#101010","text":"#EEEEEE","action":"#3366CC","onAction":"#FFFFFF",
            "accentSurface":"#223344","onAccentSurface":"#EEEEEE","divider":"#444444"}"""
        return """{"id":"$id","isDefault":$default,"light":$colors,"dark":$colors,
            "appliesTo":${appliesTo?.let { "[\"$it\"]" } ?: "[]"}}"""
    }

    @Test fun capabilitiesKeepTheirStatusAndUnknownOnesReadUnverified() {
        // The third capability has no key and the second screen access has no type; the assertions
        // below show neither survives parsing.
        val c = Catalog.parse("""{"revision":1,"variants":[{"id":"v","modelId":"m","capabilities":[
            {"key":"dtc_read","status":"available","reason":{"en":"ok"},"verifiedAt":"2025-02-11","source":{"title":"Bench","url":"https://s.example"}},
            {"key":"oem_alerts"},{"status":"available"}],
            "screenAccess":[{"type":"car_browser","note":{"en":"n"}},{"status":"verified"}]}]}""")
        val v = c.variants.single()
        // A capability without a status reads unverified.
        assertEquals(listOf("dtc_read" to "available", "oem_alerts" to "unverified"), v.capabilities.map { it.key to it.status })
        assertEquals("Bench" to "https://s.example", v.capabilities[0].let { it.sourceTitle to it.sourceUrl })
        assertTrue(v.capabilities[1].reason.isEmpty() && v.capabilities[1].verifiedAt == null)
        // A screen access entry without a status also reads unverified.
        assertEquals(listOf("car_browser" to "unverified"), v.screenAccess.map { it.type to it.status })
    }
}
