package app.veltanor.car

import app.veltanor.car.core.AppControl
import app.veltanor.car.core.LocaleResolver
import app.veltanor.car.data.ApiException
import app.veltanor.car.data.Repo
import app.veltanor.car.data.Store
import app.veltanor.car.data.UrlConnectionTransport
import app.veltanor.car.ui.AppViewModel
import app.veltanor.car.ui.Overlay
import app.veltanor.car.ui.ScreenTools
import app.veltanor.car.ui.Tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.util.UUID

/** The rules issue 7's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    @get:Rule(order = 0) val server = UseServer()
    @get:Rule(order = 1) val tmp = TemporaryFolder()

    @Test fun errorCodesBecomeTheirMessages() {
        val vm = AppViewModel(Jobs.app)
        fun of(e: Throwable) = vm.errorMessage(e).let { it.resId to it.arg }
        assertEquals(R.string.error_network to null, of(IOException("refused")))
        for ((code, res) in listOf("invalid_credentials" to R.string.error_invalid_credentials,
            "email_taken" to R.string.error_email_taken, "validation_failed" to R.string.error_validation,
            "plan_required" to R.string.error_plan_required, "sim_disabled" to R.string.error_sim_disabled,
            "account_needed" to R.string.join_title)) {
            assertEquals(code, res to null, of(ApiException(400, code, null)))
        }
        // An unknown code is named in the generic message; any other failure by its kind.
        assertEquals(R.string.error_generic to "rate_limited", of(ApiException(429, "rate_limited", null)))
        assertEquals(R.string.error_generic to "IllegalStateException", of(IllegalStateException()))
    }

    @Test fun languageIsTheChoiceOrTheFirstServedSystemLanguage() {
        assertEquals("ckb", LocaleResolver.resolve("ckb", listOf("fr-FR")))
        assertEquals("fr", LocaleResolver.resolve("system", listOf("de-DE", "fr-CA", "ar")))
        assertEquals("ckb", LocaleResolver.resolve("system", listOf("ku_IQ")))
        // A choice must match exactly; nothing served falls back to English.
        assertEquals("es", LocaleResolver.resolve("EN", listOf("es")))
        assertEquals("en", LocaleResolver.resolve("system", listOf("de", "tr")))
        assertEquals(listOf(true, true, false), listOf("ar", "ckb", "fr").map(LocaleResolver::isRtl))
        // Arabic and Kurdish format with Latin digits.
        assertEquals("ar-IQ-u-nu-latn", LocaleResolver.formattingTag("ar"))
        val repo = Repo(Store(tmp.newFolder(), TestServer.url), UrlConnectionTransport(null), "0.1.4", 1,
            systemLanguageTags = { listOf("ar-IQ") })
        assertEquals("ar", repo.language())
        repo.updatePrefs { it.copy(language = "es") }
        assertEquals("es", repo.language())
    }

    @Test fun switchedOffToolsLeaveTheRailTabsAndOverlays() {
        val c = AppControl.parse("""{"off":["assistant","inbox","records"],"order":[]}""")
        assertEquals(Tab.HOME, ScreenTools.tab(c, Tab.ASSISTANT))
        // Tabs without a tool key can't be switched off.
        assertEquals(Tab.CENTERS, ScreenTools.tab(c, Tab.CENTERS))
        assertNull(ScreenTools.overlay(c, Overlay.Inbox))
        assertNull(ScreenTools.overlay(c, Overlay.AddRecord))
        assertEquals(Overlay.Handoff, ScreenTools.overlay(c, Overlay.Handoff))
        assertEquals(Tab.values().toList() - Tab.ASSISTANT - Tab.MAINTENANCE, ScreenTools.rail(c))
        // The guide's "app" object is the document; without one, nothing is off.
        assertEquals(setOf("walkie"), AppControl.parse(AppControl.ofGuide("""{"app":{"off":["walkie"]}}""")).off)
        assertEquals(AppControl.NONE, AppControl.parse(AppControl.ofGuide("""{"guide":[]}""")))
    }

    @Test fun pushRegistersOncePerUserServerAndAddress() {
        var address: String? = "token-a"
        val repo = Repo(Store(tmp.newFolder(), TestServer.url), UrlConnectionTransport(null), "0.1.4", 1,
            systemLanguageTags = { listOf("en") }).apply { pushAddress = { address } }
        repo.register("p${UUID.randomUUID()}@test.example", "password1", null)
        val puts = Jobs.served("PUT /api/v1/me/push")
        repo.setPush(true)
        assertEquals("${repo.prefs.userId}|${TestServer.url}|token-a", repo.prefs.pushSent)
        repo.syncPush()
        assertEquals(puts + 1, Jobs.served("PUT /api/v1/me/push"))
        address = "token-b"
        repo.syncPush()
        assertEquals(puts + 2, Jobs.served("PUT /api/v1/me/push"))
        assertEquals("${repo.prefs.userId}|${TestServer.url}|token-b", repo.prefs.pushSent)
        // Off: unregistered and forgotten; with no address, on registers nothing.
        repo.setPush(false)
        assertNull(repo.prefs.pushSent)
        address = null
        repo.setPush(true)
        assertNull(repo.prefs.pushSent)
        assertEquals(puts + 2, Jobs.served("PUT /api/v1/me/push"))
    }
}
