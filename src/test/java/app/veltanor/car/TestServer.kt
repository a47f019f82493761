package app.veltanor.car

import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL

/** The backend stand-in, stubs/server.py, started once per test run on a free port. */
object TestServer {
    val url: String by lazy {
        val port = ServerSocket(0).use { it.localPort }
        val process = ProcessBuilder("python3", "stubs/server.py", "--port", "$port")
            .redirectErrorStream(true).redirectOutput(File("target/server.log")).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val url = "http://127.0.0.1:$port"
        repeat(100) {
            val up = runCatching {
                (URL("$url/api/v1/health").openConnection() as HttpURLConnection).run { connectTimeout = 500; responseCode }
            }.isSuccess
            if (up) return@lazy url
            Thread.sleep(100)
        }
        error("stubs/server.py did not start; see target/server.log")
    }
}

/** Points the app's server setting at [TestServer] before the activity starts (order it first). */
class UseServer : ExternalResource() {
    val app: VeltaNorApp get() = ApplicationProvider.getApplicationContext()

    override fun before() {
        // The view-model factory is a static singleton that keeps the first test's Application, so
        // a later test's AppViewModel would read an earlier test's Repo; start each test without it.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        app.repo.updatePrefs { it.copy(serverUrl = TestServer.url) }
    }
}
