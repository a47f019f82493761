/*
 * Reads vehicle signals from the Android Car property service and returns them as one
 * SignalSnapshot, with an access status for each signal group. start() must run before snapshot():
 * it connects and caches the Car and its CarPropertyManager, and stop() disconnects and clears
 * both. snapshot() checks each group's permission, reads properties through the read and areas
 * helpers, and records GRANTED, NOT_REPORTED or a consent or manufacturer status per group. Stored
 * fault codes come from readFaults, which calls the diagnostic manager by reflection through the
 * same cached Car.
 */
package app.veltanor.car.car

import android.car.Car
import android.car.VehiclePropertyIds
import android.car.hardware.CarPropertyValue
import android.car.hardware.property.CarPropertyManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import app.veltanor.car.core.SignalAccess
import app.veltanor.car.core.SignalGroup
import app.veltanor.car.core.SignalSnapshot
import app.veltanor.car.core.StoredFault
import app.veltanor.car.core.VehicleIdentity

/**
 * The only place in the app that touches the Car API. Every read is wrapped in
 * throwable guards: a missing manager, a denied permission, or a property id that
 * isn't exposed all resolve to "not reported" / empty — never a crash.
 */
class VehicleSignalReader(private val context: Context) {

    /**
     * Set only by start; readFaults also uses it to get the diagnostic manager.
     */
    private var car: Car? = null
    /**
     * Stays null until start succeeds; snapshot treats null as no service and returns a snapshot
     * with only the timestamp and emulator flag.
     */
    private var props: CarPropertyManager? = null

    fun start() {
        // Any exception, or a null from createCar, is swallowed and leaves both fields unchanged.
        runCatching {
            Car.createCar(context)?.let {
                car = it
                props = it.getCarManager(Car.PROPERTY_SERVICE) as? CarPropertyManager
            }
        }
    }

    fun stop() {
        // A failing disconnect is ignored so the fields below are still cleared.
        runCatching { car?.disconnect() }
        car = null
        props = null
    }

    private fun granted(permission: String) =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Yields null when there is no manager, when the status is not STATUS_AVAILABLE, when the
     * value is not a T, or when getProperty throws; area 0 is the default for properties that are
     * not per-area.
     */
    private inline fun <reified T> read(id: Int, area: Int = 0): T? = runCatching {
        val v = props?.getProperty<Any>(id, area) ?: return@runCatching null
        if (v.status != CarPropertyValue.STATUS_AVAILABLE) null else v.value as? T
    }.getOrNull()

    /**
     * Area ids come from the property's config; no manager, no config or an exception gives an
     * empty list, so the loops over it run zero times.
     */
    private fun areas(id: Int): List<Int> = runCatching {
        props?.getCarPropertyConfig(id)?.areaIds?.toList()
    }.getOrNull() ?: emptyList()

    /** One capture pass; only the groups whose permission is granted are queried. */
    fun snapshot(): SignalSnapshot {
        val capturedAt = System.currentTimeMillis()
        val status = HashMap<SignalGroup, SignalAccess>()
        // No property service at all: nothing is reachable.
        if (props == null) return SignalSnapshot(capturedAt, isEmulator())

        // --- Group: identity (INFO): make, model, model year. ---
        val identity = if (granted(CAR_INFO)) {
            // The identity is kept only when its text is not blank, so an identity with no usable
            // text counts the same as one that was never read.
            VehicleIdentity(
                read<String>(VehiclePropertyIds.INFO_MAKE),
                read<String>(VehiclePropertyIds.INFO_MODEL),
                read<Int>(VehiclePropertyIds.INFO_MODEL_YEAR),
            ).takeIf { it.text.isNotBlank() }
        } else null
        // Identity never gets a consent or manufacturer status: a missing CAR_INFO and missing
        // data both end as NOT_REPORTED.
        status[SignalGroup.IDENTITY] =
            if (identity != null) SignalAccess.GRANTED else SignalAccess.NOT_REPORTED

        // --- Group: energy (ENERGY) ---
        var fuelLevel: Float? = null; var fuelLow: Boolean? = null
        var evBatteryLevel: Float? = null; var rangeRemaining: Float? = null
        var fuelCapacity: Float? = null; var evBatteryCapacity: Float? = null
        if (granted(CAR_ENERGY)) {
            fuelLevel = read<Float>(VehiclePropertyIds.FUEL_LEVEL)
            fuelLow = read<Boolean>(VehiclePropertyIds.FUEL_LEVEL_LOW)
            evBatteryLevel = read<Float>(VehiclePropertyIds.EV_BATTERY_LEVEL)
            rangeRemaining = read<Float>(VehiclePropertyIds.RANGE_REMAINING)
            // Capacities are INFO properties, so they also need CAR_INFO.
            if (granted(CAR_INFO)) {
                fuelCapacity = read<Float>(VehiclePropertyIds.INFO_FUEL_CAPACITY)
                evBatteryCapacity = read<Float>(VehiclePropertyIds.INFO_EV_BATTERY_CAPACITY)
            }
            // Capacities are left out, so a car that reports only capacities still marks ENERGY as
            // NOT_REPORTED.
            val anyEnergy = fuelLevel != null || evBatteryLevel != null ||
                rangeRemaining != null || fuelLow != null
            status[SignalGroup.ENERGY] =
                if (anyEnergy) SignalAccess.GRANTED else SignalAccess.NOT_REPORTED
        } else status[SignalGroup.ENERGY] = SignalAccess.NEEDS_DRIVER_CONSENT

        // --- Group: odometer (MILEAGE) ---
        var odometer: Float? = null
        if (granted(CAR_MILEAGE)) {
            odometer = read<Float>(VehiclePropertyIds.PERF_ODOMETER)
            status[SignalGroup.ODOMETER] =
                if (odometer != null) SignalAccess.GRANTED else SignalAccess.NOT_REPORTED
        } else status[SignalGroup.ODOMETER] = SignalAccess.NEEDS_MANUFACTURER

        // --- Group: tires (TIRES): pressure and critically-low threshold per wheel area. ---
        val tires = HashMap<Int, Double>()
        val criticallyLow = HashMap<Int, Double>()
        if (granted(CAR_TIRES)) {
            // Each config area gets its own entry, keyed by area id; an area whose read returns
            // null is skipped, so with four wheel areas and one failed read the map holds three
            // entries.
            for (a in areas(VehiclePropertyIds.TIRE_PRESSURE)) read<Float>(VehiclePropertyIds.TIRE_PRESSURE, a)?.let { tires[a] = it.toDouble() }
            for (a in areas(VehiclePropertyIds.CRITICALLY_LOW_TIRE_PRESSURE)) read<Float>(VehiclePropertyIds.CRITICALLY_LOW_TIRE_PRESSURE, a)?.let { criticallyLow[a] = it.toDouble() }
            // Only measured pressures decide the status; critically-low thresholds alone leave
            // TIRES as NOT_REPORTED.
            status[SignalGroup.TIRES] = if (tires.isNotEmpty()) SignalAccess.GRANTED else SignalAccess.NOT_REPORTED
        } else status[SignalGroup.TIRES] = SignalAccess.NEEDS_MANUFACTURER

        // --- Group: engine (ENGINE_DETAILED) ---
        val engineOilLevel = if (granted(CAR_ENGINE_DETAILED)) {
            // `also` records the status as a side effect and still returns the oil level, or null.
            read<Int>(VehiclePropertyIds.ENGINE_OIL_LEVEL).also {
                status[SignalGroup.ENGINE] = if (it != null) SignalAccess.GRANTED else SignalAccess.NOT_REPORTED
            }
        } else { status[SignalGroup.ENGINE] = SignalAccess.NEEDS_MANUFACTURER; null }

        // --- Group: stored fault codes (DIAGNOSTICS) ---
        val faults: List<StoredFault> = if (granted(CAR_DIAGNOSTICS)) {
            // A null result means unknown and maps to NOT_REPORTED; an empty list is a real answer
            // and maps to GRANTED with no faults.
            val read = readFaults()
            status[SignalGroup.FAULT_CODES] =
                if (read != null) SignalAccess.GRANTED else SignalAccess.NOT_REPORTED
            read ?: emptyList()
        } else { status[SignalGroup.FAULT_CODES] = SignalAccess.NEEDS_MANUFACTURER; emptyList() }

        // The floats are widened to Double here; these arguments are positional, so their order
        // must match the SignalSnapshot constructor.
        return SignalSnapshot(
            capturedAt,
            isEmulator(),
            identity,
            status,
            fuelLevel?.toDouble(),
            fuelCapacity?.toDouble(),
            fuelLow,
            evBatteryLevel?.toDouble(),
            evBatteryCapacity?.toDouble(),
            rangeRemaining?.toDouble(),
            odometer?.toDouble(),
            engineOilLevel,
            tires,
            criticallyLow,
            faults,
        )
    }

    /**
     * Stored-DTC read through the diagnostic car manager, via reflection.
     * Only freeze-frame timestamps and freeze frames are read.
     *
     *  - `null` — the API was unreachable or failed: unknown, not "no codes".
     *  - empty list — asked, and the car stores none.
     *  - list — the stored codes with their freeze-frame timestamps.
     */
    private fun readFaults(): List<StoredFault>? = runCatching {
        // The manager is only known as an object here, so its methods are looked up by name; this
        // needs start to have set car.
        val manager = car?.getCarManager(DIAGNOSTIC_SERVICE) ?: return@runCatching null
        // Any result that is not a LongArray is treated as unknown and yields null, not an empty
        // list.
        val timestamps = manager.javaClass.getMethod("getFreezeFrameTimestamps").invoke(manager) as? LongArray
            ?: return@runCatching null
        val getFreezeFrame = manager.javaClass.getMethod("getFreezeFrame", java.lang.Long.TYPE)
        // Frames that are null or have a blank dtc are dropped: three timestamps with one blank
        // dtc give two faults. A missing method or field throws instead, which makes the whole
        // result null.
        timestamps.asList().mapNotNull { ts ->
            val frame = getFreezeFrame.invoke(manager, ts) ?: return@mapNotNull null
            val dtc = (frame.javaClass.getField("dtc").get(frame) as? String)?.trim()
            dtc?.takeIf { it.isNotEmpty() }?.let { StoredFault(it, ts) }
        }
    }.getOrNull()

    companion object {
        const val CAR_INFO = "android.car.permission.CAR_INFO"
        const val CAR_ENERGY = "android.car.permission.CAR_ENERGY"
        const val CAR_MILEAGE = "android.car.permission.CAR_MILEAGE"
        const val CAR_TIRES = "android.car.permission.CAR_TIRES"
        const val CAR_ENGINE_DETAILED = "android.car.permission.CAR_ENGINE_DETAILED"
        const val CAR_DIAGNOSTICS = "android.car.permission.CAR_DIAGNOSTICS"

        // Service name that readFaults passes to getCarManager.
        private const val DIAGNOSTIC_SERVICE = "diagnostic"

        // The check is true if any one of these hardware or build-string matches holds; snapshot
        // calls it on every pass, including the early return.
        fun isEmulator(): Boolean =
            Build.HARDWARE in setOf("ranchu", "goldfish") ||
                Build.FINGERPRINT.contains("generic") ||
                Build.FINGERPRINT.contains("emulator") ||
                Build.PRODUCT.contains("sdk") ||
                Build.PRODUCT.contains("emulator")
    }
}
