/*
 * A stand-in for the car's services under Robolectric. No car service runs on these machines
 * (there Car.createCar waits 5 s and gives null), so these shadows give the app a Car whose
 * property manager and UX-restrictions manager serve [CarStandIn]: a table of vehicle property
 * values, the stored fault codes and a driving flag that a run or a test sets. Registered in
 * src/test/resources/robolectric.properties.
 */
package app.veltanor.car.stubs

import android.car.Car
import android.car.ICar
import android.car.drivingstate.CarUxRestrictions
import android.car.drivingstate.CarUxRestrictionsManager
import android.car.drivingstate.CarUxRestrictionsManager.OnUxRestrictionsChangedListener
import android.car.hardware.CarPropertyConfig
import android.car.hardware.CarPropertyValue
import android.car.hardware.property.CarPropertyManager
import android.car.hardware.property.CarPropertyManager.CarPropertyEventCallback
import android.car.hardware.property.ICarProperty
import android.content.Context
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.SystemClock
import com.android.car.internal.ICarBase
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** The car as the shadows serve it. Robolectric keeps it from test to test: a test starts with [reset]. */
object CarStandIn {
    /** Property id to value; a Map value holds one value per area id. */
    val values: MutableMap<Int, Any> = ConcurrentHashMap()

    /** While driving, the UX restrictions require distraction optimisation; a change is told to the listeners. */
    @Volatile var driving = false
        set(on) {
            field = on
            for (l in uxListeners) l.onUxRestrictionsChanged(restrictions())
        }

    /** Stored fault codes by freeze-frame timestamp, as the diagnostic manager serves them. */
    val faults: MutableMap<Long, String> = ConcurrentHashMap()

    internal val uxListeners = CopyOnWriteArrayList<OnUxRestrictionsChangedListener>()
    internal val callbacks = CopyOnWriteArrayList<Pair<CarPropertyEventCallback, Int>>()

    /** Sets a global value and tells the callbacks registered for its id. */
    fun set(id: Int, value: Any) {
        values[id] = value
        for ((cb, p) in callbacks) if (p == id) cb.onChangeEvent(CarPropertyValue(id, 0, value))
    }

    internal fun restrictions(): CarUxRestrictions = CarUxRestrictions.Builder(
        driving,
        if (driving) CarUxRestrictions.UX_RESTRICTIONS_FULLY_RESTRICTED else CarUxRestrictions.UX_RESTRICTIONS_BASELINE,
        SystemClock.elapsedRealtimeNanos(),
    ).build()

    fun reset() {
        uxListeners.clear(); callbacks.clear(); values.clear(); faults.clear(); driving = false
    }
}

@Implements(Car::class)
class ShadowCar {
    @RealObject private lateinit var car: Car

    @Implementation fun __constructor__(context: Context, service: ICar?, handler: Handler?) {}

    @Implementation fun getCarManager(name: String): Any? = when (name) {
        Car.PROPERTY_SERVICE -> CarPropertyManager(car, ICarProperty.Stub.asInterface(Binder()))
        Car.CAR_UX_RESTRICTION_SERVICE -> CarUxRestrictionsManager(car, Binder())
        "diagnostic" -> DiagnosticStandIn
        else -> null
    }

    @Implementation fun disconnect() {}

    companion object {
        @JvmStatic @Implementation fun createCar(context: Context): Car = Car(context, null, null)
    }
}

/** The diagnostic manager's two calls the app makes by reflection, over [CarStandIn.faults]. */
object DiagnosticStandIn {
    class Frame(@JvmField val dtc: String)

    fun getFreezeFrameTimestamps(): LongArray = CarStandIn.faults.keys.sorted().toLongArray()

    fun getFreezeFrame(timestamp: Long): Frame? = CarStandIn.faults[timestamp]?.let(::Frame)
}

@Implements(CarPropertyManager::class)
class ShadowCarPropertyManager {
    @Implementation fun __constructor__(car: ICarBase?, service: ICarProperty?) {}

    /** Null for an id the table lacks, as for an area its Map lacks. */
    @Suppress("UNCHECKED_CAST")
    @Implementation fun <E> getProperty(propertyId: Int, areaId: Int): CarPropertyValue<E>? {
        val v = CarStandIn.values[propertyId] ?: return null
        val value = (if (v is Map<*, *>) v[areaId] else v) ?: return null
        return CarPropertyValue(propertyId, areaId, value as E)
    }

    @Implementation fun getCarPropertyConfig(propertyId: Int): CarPropertyConfig<*>? {
        val v = CarStandIn.values[propertyId] ?: return null
        val areas = if (v is Map<*, *>) v.keys.map { it as Int }.toIntArray() else intArrayOf(0)
        return CarPropertyConfig.newBuilder(Any::class.java, propertyId, 0).addAreas(areas).build()
    }

    @Implementation fun registerCallback(callback: CarPropertyEventCallback, propertyId: Int, rate: Float): Boolean =
        CarStandIn.callbacks.add(callback to propertyId)

    @Implementation fun unregisterCallback(callback: CarPropertyEventCallback) {
        CarStandIn.callbacks.removeIf { it.first === callback }
    }
}

@Implements(CarUxRestrictionsManager::class)
class ShadowCarUxRestrictionsManager {
    private var listener: OnUxRestrictionsChangedListener? = null

    @Implementation fun __constructor__(car: Car?, service: IBinder?) {}

    @Implementation fun getCurrentCarUxRestrictions(): CarUxRestrictions = CarStandIn.restrictions()

    @Implementation fun registerListener(l: OnUxRestrictionsChangedListener) {
        unregisterListener()
        listener = l
        CarStandIn.uxListeners.add(l)
    }

    @Implementation fun unregisterListener() {
        listener?.let { CarStandIn.uxListeners.remove(it) }
        listener = null
    }
}
