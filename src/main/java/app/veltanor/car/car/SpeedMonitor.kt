package app.veltanor.car.car

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.core.content.ContextCompat

/**
 * The moving-speed signal from platform [LocationManager] GPS. Reports true/false
 * when a speed is known and null when it isn't.
 */
class SpeedMonitor(private val context: Context, private val onMoving: (Boolean?) -> Unit) : LocationListener {
    /**
     * Null when the service is unavailable; start and stop then do nothing.
     */
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    @SuppressLint("MissingPermission")
    fun start() {
        // Without the grant report null and never register for updates.
        if (!allowed(context)) { onMoving(null); return }
        // A failed request registers nothing and reports no value.
        runCatching {
            // Every 2000 ms with a minimum distance of 0, so fixes keep arriving while stationary.
            manager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000L, 0f, this)
        }
    }

    fun stop() {
        runCatching { manager?.removeUpdates(this) }
    }

    override fun onLocationChanged(location: Location) {
        // 2.2 m/s is about 7.9 km/h. At or below that counts as not moving; a fix without speed
        // gives null.
        onMoving(if (location.hasSpeed()) location.speed > MOVING_MPS else null)
    }

    /**
     * With GPS switched off, moving is unknown.
     */
    override fun onProviderDisabled(provider: String) = onMoving(null)
    override fun onProviderEnabled(provider: String) {}

    @Deprecated("Required below Android 10")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    companion object {
        /** Speed in m/s above which the vehicle counts as moving. */
        const val MOVING_MPS = 2.2f

        /** Whether fine location is granted; updates are only requested then. */
        fun allowed(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }
}
