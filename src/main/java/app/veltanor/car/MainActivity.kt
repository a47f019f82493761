package app.veltanor.car

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import app.veltanor.car.car.CarDrivingMonitor
import app.veltanor.car.car.SpeedMonitor
import app.veltanor.car.car.VehicleMonitorService
import app.veltanor.car.core.CanvasScale
import app.veltanor.car.core.DrivingInputs
import app.veltanor.car.core.LocaleResolver
import app.veltanor.car.ui.AppViewModel
import app.veltanor.car.ui.OdoTheme
import app.veltanor.car.ui.RestrictedScreen
import app.veltanor.car.ui.RootScreen
import app.veltanor.car.ui.ScreenGate
import kotlinx.coroutines.delay
import java.util.Locale

/** App host: applies the stored language's formatting locale to this activity's context and hosts
 *  the Compose UI. */
class MainActivity : ComponentActivity() {
    internal val vm: AppViewModel by viewModels()
    private var monitor: CarDrivingMonitor? = null
    private var speed: SpeedMonitor? = null

    override fun attachBaseContext(newBase: Context) {
        // This runs before onCreate, so the view model is not available yet and the stored
        // language is read from the application's repo.
        val app = newBase.applicationContext as VeltaNorApp
        val stored = app.repo.language()
        // Resolve the stored language to its formatting locale and make it the default.
        val locale = Locale.forLanguageTag(LocaleResolver.formattingTag(stored))
        // setDefault changes the default locale for the whole process, not only this activity.
        Locale.setDefault(locale)
        val config = Configuration().apply { setLocale(locale); setLayoutDirection(locale) }
        super.attachBaseContext(newBase.createConfigurationContext(config))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents sent to an instance that is already running arrive here instead of in onCreate.
        vm.notificationTouched(intent.getStringExtra(Push.EXTRA_ID))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Report the notification the activity was launched from (first creation only).
        if (savedInstanceState == null) vm.notificationTouched(intent?.getStringExtra(Push.EXTRA_ID))
        setContent {
            val sysDark = isSystemInDarkTheme()
            val dark = when (vm.prefs.nightMode) {
                "day" -> false; "night" -> true; else -> sysDark   // auto follows system theme
            }
            val dir = if (LocaleResolver.isRtl(vm.language)) LayoutDirection.Rtl else LayoutDirection.Ltr
            // Poll every 8s, only while resumed.
            val owner = LocalLifecycleOwner.current
            LaunchedEffect(owner) {
                owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    // The delay comes first, so the first poll runs 8s after each resume. Pausing
                    // cancels the loop.
                    while (true) { delay(8_000); vm.poll() }
                }
            }
            // Live poll right away and then every 4s, only while resumed.
            LaunchedEffect(owner) {
                owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                    while (true) { vm.pollLive(); delay(4_000) }
                }
            }
            // Scale this activity's Density by the canvas factor for the current screen size, so all
            // sp/dp UI scales together with the canvas drawings.
            val config = LocalConfiguration.current
            val baseDensity = LocalDensity.current
            val s = CanvasScale.factor(config.screenWidthDp.toFloat(), config.screenHeightDp.toFloat())
            CompositionLocalProvider(
                LocalLayoutDirection provides dir,
                LocalDensity provides Density(baseDensity.density * s, baseDensity.fontScale),
            ) {
                OdoTheme(vm.activeTheme, dark) {
                    // Show the restricted screen when the current mode does not allow detail.
                    if (!ScreenGate.allowsDetail(vm.mode)) {
                        RestrictedScreen(vm)
                    } else {
                        // Recreating reruns attachBaseContext, which applies the newly stored
                        // language's locale and layout direction.
                        RootScreen(vm) { choice -> vm.setLanguage(choice); recreate() }
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Automotive build: full driving inputs from the car. Otherwise: only the speed monitor's flag.
        if ((application as VeltaNorApp).automotive) {
            // Only one of monitor and speed is set per start. onStop stops whichever exists.
            monitor = CarDrivingMonitor(applicationContext) { d -> vm.onDrivingInputs(d) }.also { it.start() }
        } else {
            speed = SpeedMonitor(applicationContext) { moving ->
                vm.onDrivingInputs(DrivingInputs(null, null, moving))
            }.also { it.start() }
        }
        val app = application as VeltaNorApp
        // Forward vehicle snapshots to the view model while started.
        app.monitor.setListener { snapshot, changed -> vm.onVehicleSnapshot(snapshot, changed) }
        // This is paired with release(true) in onStop.
        app.monitor.acquire(true)
        VehicleMonitorService.sync(this)
    }
    override fun onStop() {
        // The fields are cleared after stopping, so a repeated onStop does nothing and the next
        // onStart builds fresh monitors.
        monitor?.stop(); monitor = null
        speed?.stop(); speed = null
        // Stop forwarding vehicle snapshots and release the monitor.
        val app = application as VeltaNorApp
        // The listener is cleared before release, so no snapshot reaches the view model after the
        // activity stops.
        app.monitor.setListener(null)
        app.monitor.release(true)
        super.onStop()
    }
}
