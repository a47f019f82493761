/*
 * Checks when VehicleMonitorService is asked to start or stop, and what it shows while running.
 * Robolectric runs each test, and the CarStandIn fake car is reset before each one. The sync tests
 * seed the app's repo with a bound vehicle, call VehicleMonitorService.sync and read back
 * Robolectric's record of the next start or stop request. The running test builds the service
 * directly, waits for the monitor's read thread to post an alert, then checks that destroying the
 * service clears app.monitor.alerts.
 */
package app.veltanor.car.car

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.veltanor.car.R
import app.veltanor.car.VeltaNorApp
import app.veltanor.car.core.Vehicle
import app.veltanor.car.stubs.CarStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VehicleMonitorServiceTest {
    private val app = ApplicationProvider.getApplicationContext<VeltaNorApp>()
    private val name = VehicleMonitorService::class.java.name

    @Before fun car() = CarStandIn.reset()

    /**
     * Saves vehicle v1, binds it as the head unit's vehicle and sets the background monitor switch
     * as given.
     */
    private fun bind(on: Boolean) {
        app.repo.saveVehicle(Vehicle("v1", null, null, null, null, null, null, "DE", null, null, null))
        app.repo.bindHeadUnit("v1")
        app.repo.setBackgroundMonitor(on)
    }

    private fun sync(): String? {
        VehicleMonitorService.sync(app)
        // Answers "started" when this service is the next one started, else "stopped" when it is
        // the next one stopped, else null; the class-name check ignores requests for other
        // services.
        return shadowOf(app).nextStartedService?.component?.className?.takeIf { it == name }?.let { "started" }
            ?: shadowOf(app).nextStoppedService?.component?.className?.takeIf { it == name }?.let { "stopped" }
    }

    @Test fun syncRunsItOnlyOnAHeadUnitWithABoundVehicleAndBackgroundOn() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE, true)
        // The automotive feature is on but nothing is bound yet, so the answer is stopped.
        assertEquals("stopped", sync())
        bind(false)
        assertEquals("stopped", sync())
        app.repo.setBackgroundMonitor(true)
        assertEquals("started", sync())
        app.repo.bindHeadUnit(null)
        assertEquals("stopped", sync())
    }

    @Test fun syncStopsItOnAPhone() {
        bind(true)
        assertEquals("stopped", sync())
    }

    @Test fun whileRunningItHoldsTheMonitorAndPostsTheCarsWarnings() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE, true)
        shadowOf(app).grantPermissions(VehicleSignalReader.CAR_ENERGY)
        bind(true)
        CarStandIn.values[287310853] = true // fuel low
        val service = Robolectric.buildService(VehicleMonitorService::class.java).create().startCommand(0, 1)
        val running = shadowOf(service.get()).lastForegroundNotification
        assertEquals(app.getString(R.string.bg_running_title), running.extras.getString(Notification.EXTRA_TITLE))

        val notices = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        var waited = 0
        // Polls up to 200 times at 10 ms, about two seconds, running posted main-thread work each
        // time, until the foreground notice and the alert are both posted.
        while (notices.size() < 2 && waited++ < 200) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        // The alert is told apart from the running notice by its channel.
        val alert = notices.allNotifications.single { it.channelId != running.channelId }
        assertEquals(app.getString(R.string.bg_alert_generic), alert.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(app.getString(R.string.bg_alert_body), alert.extras.getString(Notification.EXTRA_TEXT))

        service.destroy()
        // Once the service is destroyed, the monitor has no alert sink left.
        assertNull(app.monitor.alerts)
    }
}
