package app.veltanor.car

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.test.core.app.ApplicationProvider
import app.veltanor.car.core.Vehicle
import android.os.Looper
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

/** The job tests' helpers: the stand-in server over plain HTTP and the app as a user reaches it. */
object Jobs {
    const val DEAD = "http://127.0.0.1:1"
    val app: VeltaNorApp get() = ApplicationProvider.getApplicationContext()

    /** One request to the stand-in server: status and body. */
    fun http(method: String, path: String, body: String? = null, token: String? = app.repo.prefs.token,
             type: String = "application/json", bytes: ByteArray? = body?.toByteArray()): Pair<Int, String> {
        val c = URL(if (path.startsWith("http")) path else TestServer.url + path).openConnection() as HttpURLConnection
        c.requestMethod = method
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (bytes != null) {
            c.doOutput = true
            c.setRequestProperty("Content-Type", type)
            c.outputStream.use { it.write(bytes) }
        }
        val code = c.responseCode
        return code to ((if (code < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty())
    }

    fun json(method: String, path: String, body: String? = null, token: String? = app.repo.prefs.token) =
        JSONObject(http(method, path, body, token).second.ifEmpty { "{}" })

    /** An account made on the server from another device; its email. */
    fun account(password: String = "password1"): String {
        val email = "u${UUID.randomUUID()}@test.example"
        val token = json("POST", "/api/v1/devices/register",
            """{"deviceId":"${UUID.randomUUID()}","deviceSecret":"${UUID.randomUUID()}"}""", null).getString("token")
        json("POST", "/api/v1/auth/register", """{"email":"$email","password":"$password"}""", token)
        return email
    }

    /** How many requests the server logged whose line holds [what]. */
    fun served(what: String) = File("target/server.log").readLines().count { what in it }

    fun vehicle(variant: String = "v_aldra_16_2019", nickname: String = "Test car") =
        Vehicle(UUID.randomUUID().toString(), variant, null, nickname, null, 20000.0, null, "IQ", null, null, null)
}

/**
 * Runs before the activity (order it between UseServer and the activity rule): marks first run
 * done unless [firstRun] says the test starts there, and applies [prep] to the fresh app.
 */
class Prep(private val firstRun: (String) -> Boolean = { false }, private val prep: (String) -> Unit = {}) : TestWatcher() {
    override fun starting(d: Description) {
        if (!firstRun(d.methodName)) Jobs.app.repo.updatePrefs { it.copy(setupDone = true) }
        prep(d.methodName)
    }
}

typealias Ui = AndroidComposeTestRule<*, MainActivity>

val Ui.vm get() = activity.vm
/** Waits for [what], letting the main looper's clock run so the app's own delays (polls) pass. */
fun Ui.until(ms: Long = 20_000, what: () -> Boolean) =
    waitUntil(ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); what() }
fun Ui.text(s: String, sub: Boolean = false): SemanticsNodeInteraction = onAllNodesWithText(s, substring = sub).onFirst()
fun Ui.shows(s: String, sub: Boolean = true) = onAllNodesWithText(s, substring = sub).fetchSemanticsNodes().isNotEmpty()
fun Ui.waitText(s: String, sub: Boolean = true) = until { shows(s, sub) }
