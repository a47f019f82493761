/*
 * Reads the head unit's distraction-optimisation flag and gear selection from the car service and
 * merges them into DrivingInputs snapshots. start() connects, reads each signal once and registers
 * listeners. Each listener updates its cached field and calls publish(), which posts an immutable
 * snapshot to the main looper. stop() unregisters the listeners and disconnects.
 */
package app.veltanor.car.car

import android.car.Car
import android.car.VehiclePropertyIds
import android.car.drivingstate.CarUxRestrictionsManager
import android.car.hardware.CarPropertyValue
import android.car.hardware.property.CarPropertyManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import app.veltanor.car.core.DrivingInputs

/**
 * The Automotive driving-state source: the distraction-optimisation flag
 * ([CarUxRestrictionsManager]) and the gear selection ([CarPropertyManager]),
 * both best-effort. Every change is published to [onChange] on the main thread.
 */
class CarDrivingMonitor(
    private val context: Context,
    private val onChange: (DrivingInputs) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private var car: Car? = null
    private var ux: CarUxRestrictionsManager? = null
    private var props: CarPropertyManager? = null
    /**
     * Null means unknown: the manager was absent, it failed, or it gave no value.
     */
    private var uxRestricted: Boolean? = null
    private var gear: Int? = null

    /** Receives live gear-selection changes after the initial read in [start]. */
    private val gearCallback = object : CarPropertyManager.CarPropertyEventCallback {
        override fun onChangeEvent(value: CarPropertyValue<*>?) {
            if (value != null && value.propertyId == VehiclePropertyIds.GEAR_SELECTION) {
                // A non-Int value becomes null instead of throwing.
                gear = value.value as? Int
                publish()
            }
        }
        override fun onErrorEvent(propId: Int, zone: Int) {}
    }

    private fun publish() {
        // The values are copied into the snapshot now, so a later change can't alter what the
        // posted callback sees.
        val snapshot = DrivingInputs(uxRequiresDistractionOptimization = uxRestricted, gear = gear)
        main.post { onChange(snapshot) }
    }

    /** Establish the best-effort signals and publish the first snapshot. An
     *  unsupported manager is simply absent; any failure still publishes. */
    @Suppress("DEPRECATION")
    fun start() {
        try {
            car = Car.createCar(context)
            car?.let { c ->
                runCatching {
                    ux = c.getCarManager(Car.CAR_UX_RESTRICTION_SERVICE) as? CarUxRestrictionsManager
                    uxRestricted = ux?.currentCarUxRestrictions?.isRequiresDistractionOptimization
                    ux?.registerListener { uxRestricted = it.isRequiresDistractionOptimization; publish() }
                }
                runCatching {
                    props = c.getCarManager(Car.PROPERTY_SERVICE) as? CarPropertyManager
                    // Area 0 is the global area. The gear stays null if the read returns nothing.
                    gear = props?.getProperty<Int>(VehiclePropertyIds.GEAR_SELECTION, 0)?.value
                    props?.registerCallback(gearCallback, VehiclePropertyIds.GEAR_SELECTION, CarPropertyManager.SENSOR_RATE_ONCHANGE)
                }
            }
            publish()
        } catch (e: Throwable) {
            // Even when connecting throws, a snapshot is published with whatever is known, which
            // may be both values null.
            publish()
        }
    }

    fun stop() {
        runCatching { ux?.unregisterListener() }
        runCatching { props?.unregisterCallback(gearCallback) }
        runCatching { car?.disconnect() }
        // Nulling the references makes a repeated stop() call a no-op for these managers.
        ux = null; props = null; car = null
    }
}
