/*
 * Drives the shared VehicleMonitor and CarDrivingMonitor against the CarStandIn fake car on a
 * simulated head unit, with car info and energy permissions granted. The monitor reads on a
 * background thread and posts its results to the main looper. Each test therefore alternates short
 * real sleeps with idling the main looper until a result lands. Advancing the looper's clock
 * stands in for waiting out the periodic read.
 */
package app.veltanor.car.car

import android.car.VehiclePropertyIds
import android.content.pm.PackageManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.veltanor.car.VeltaNorApp
import app.veltanor.car.core.DrivingInputs
import app.veltanor.car.core.HeadUnitOutbox
import app.veltanor.car.core.SignalSnapshot
import app.veltanor.car.core.Vehicle
import app.veltanor.car.stubs.CarStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VehicleMonitorTest {
    private val app = ApplicationProvider.getApplicationContext<VeltaNorApp>()

    @Before fun headUnit() {
        CarStandIn.reset()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_AUTOMOTIVE, true)
        shadowOf(app).grantPermissions(VehicleSignalReader.CAR_INFO, VehicleSignalReader.CAR_ENERGY)
    }

    /** Lets the read thread work and runs what it posted to the main thread, until [done]. */
    private fun settle(done: () -> Boolean) {
        repeat(200) { if (done()) return; Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        throw AssertionError("nothing arrived")
    }

    @Test fun aHeldMonitorReportsEachReadToTheRepoAndTheListenerOnMainUntilReleased() {
        app.repo.saveVehicle(Vehicle("v1", null, null, null, null, null, null, "DE", null, null, null))
        app.repo.bindHeadUnit("v1")
        CarStandIn.values[291504903] = 4_000f // fuel level, ml
        CarStandIn.values[291504388] = 50_000f // fuel capacity, ml
        CarStandIn.values[287310853] = true // fuel low
        val heard = mutableListOf<Pair<SignalSnapshot, Boolean>>()
        // The listener asserts it runs on the main thread, so a delivery straight from the read
        // thread fails the test.
        app.monitor.setListener { s, changed ->
            assertEquals(Looper.getMainLooper().thread, Thread.currentThread())
            heard += s to changed
        }

        app.monitor.acquire(true)
        settle { heard.size == 1 }
        // 4,000 ml in a 50,000 ml tank gives 8 percent.
        assertEquals(8.0, heard[0].first.fuelPercent)
        // The first read counts as changed because nothing was read before it.
        assertTrue(heard[0].second)
        // The alert reached the head-unit outbox and shows among the vehicle's events.
        assertTrue(HeadUnitOutbox.parse(app.repo.store.loadRaw("headunit-outbox-v1")).any { it.signal == "fuel_low" })
        assertTrue(app.repo.events("v1").events.any { it.type == "alert" })

        // Held: the next periodic read finds nothing new.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        settle { heard.size == 2 }
        assertEquals(false, heard[1].second)

        // Released: no more reads, though the car changes.
        app.monitor.release(true)
        CarStandIn.values[287310853] = false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        // The real sleep gives any stray read time to finish before the final idle, so a read
        // after release would show in the count.
        Thread.sleep(200); shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, heard.size)
    }

    @Test fun theDrivingMonitorPublishesTheCarsRestrictionsAndGear() {
        CarStandIn.values[VehiclePropertyIds.GEAR_SELECTION] = 4
        val seen = mutableListOf<DrivingInputs>()
        val monitor = CarDrivingMonitor(app) { seen += it }
        monitor.start()
        shadowOf(Looper.getMainLooper()).idle()
        // The fake car is not driving, so the restrictions read false and the preset gear comes
        // through unchanged.
        assertEquals(DrivingInputs(false, 4), seen.last())
        CarStandIn.driving = true
        // Setting a property through CarStandIn.set notifies listeners, so the monitor republishes
        // both the restriction state and the new gear.
        CarStandIn.set(VehiclePropertyIds.GEAR_SELECTION, 8)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(DrivingInputs(true, 8), seen.last())
        monitor.stop()
    }
}
