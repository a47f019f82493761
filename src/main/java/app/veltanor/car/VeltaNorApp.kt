package app.veltanor.car

import android.app.Application
import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build
import app.veltanor.car.car.VehicleMonitor
import app.veltanor.car.core.LocaleResolver
import app.veltanor.car.data.OldTls
import app.veltanor.car.data.Repo
import app.veltanor.car.data.Store
import app.veltanor.car.data.UrlConnectionTransport
import java.io.File

/**
 * Composition root. Holds the process-wide [repo] and the in-vehicle [monitor],
 * both created lazily on first use.
 */
class VeltaNorApp : Application() {
    /** Whether this device is an Automotive head unit. */
    val automotive: Boolean by lazy {
        // Read once on first access and cached for the process lifetime.
        packageManager.hasSystemFeature(PackageManager.FEATURE_AUTOMOTIVE)
    }

    val repo: Repo by lazy {
        val store = Store(File(filesDir, "veltanor"), "https://api.sample-host.example")
        // Below API 26 TLS uses the bundled ISRG roots; null when they can't be loaded.
        val tls = if (Build.VERSION.SDK_INT < 26) {
            runCatching { OldTls.socketFactory(resources.openRawResource(R.raw.isrg_roots)) }.getOrNull()
        } else null
        Repo(store, UrlConnectionTransport(tls), versionName, 1, systemLanguageTags = { systemTags() }).also { repo ->
            repo.platform = if (automotive) "car_aaos" else "car_android"
            // Push.address blocks up to 25s, so call this lambda off the main thread; there
            // Tasks.await throws and the result is null.
            repo.pushAddress = { Push.address(this) }
        }
    }

    /** This build's version, as its manifest gives it. */
    val versionName: String get() = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()

    /** The in-vehicle signal monitor. */
    val monitor: VehicleMonitor by lazy { VehicleMonitor(this, repo) }

    companion object {
        /** The ordered system locale tags, most-preferred first. */
        @Suppress("DEPRECATION")
        fun systemTags(): List<String> {
            val configuration = Resources.getSystem().configuration
            // Before API 24 there is only the single primary locale, so the list has one element.
            return if (Build.VERSION.SDK_INT < 24) listOf(configuration.locale.toLanguageTag())
            else (0 until configuration.locales.size()).map { configuration.locales[it].toLanguageTag() }
        }

        /** Resolves the chosen language against the system locales. */
        fun resolveLanguage(choice: String): String = LocaleResolver.resolve(choice, systemTags())
    }
}
