/*
 * Extends RelayClient with device location: the lambda given to the superclass reads the latest
 * fix held by an At listener, as a latitude and longitude pair or null. When a location permission
 * is held, start registers that listener for GPS and network updates before starting the relay.
 * stop removes the listener before stopping.
 */
package app.veltanor.walkie

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.Process

class NetLink private constructor(
    context: Context,
    relay: String,
    ticket: String,
    room: Room,
    session: Long,
    private val at: At
) : RelayClient(relay, ticket, room, session, {
    val here = at.here
    if (here != null) here.latitude to here.longitude else null
}) {

    // The At is a constructor parameter so the superclass lambda can capture it before any
    // property of this class exists.
    constructor(context: Context, relay: String, ticket: String, room: Room, session: Long) :
        this(context, relay, ticket, room, session, At())

    private val context = context

    private val permitted: Boolean get() {
        val perms = listOf(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)

        // Either fine or coarse permission is enough.
        return perms.any { permission ->
            context.checkPermission(permission, Process.myPid(), Process.myUid()) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    override val state: String get() =
        if (on && !permitted) "no_permission"
        else super.state

    @SuppressLint("MissingPermission", "NewApi")
    override fun start(room: Room, session: Long, heard: (ByteArray, Int, Link.Kind, Int?) -> Unit) {
        if (permitted) {
            // Ask every provider for fixes; seed with a last known one under two minutes old.
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
                try {
                    // Updates are requested with a 3 second and 5 meter minimum on the main
                    // looper; if a provider throws, it is skipped and the next is tried.
                    lm?.requestLocationUpdates(provider, 3000, 5f, at, Looper.getMainLooper())
                    // Only the first recent fix seeds here; for example, if GPS yields a 90 second
                    // old fix, the network provider's last fix is never read.
                    if (at.here == null) {
                        at.here = lm?.getLastKnownLocation(provider)
                            ?.takeIf { System.currentTimeMillis() - it.time < 2 * 60_000 }
                    }
                } catch (_: Exception) { }
            }
        }
        super.start(room, session, heard)
    }

    override fun stop() {
        (context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager)?.removeUpdates(at)
        super.stop()
    }

    private class At : LocationListener {
        @Volatile
        var here: Location? = null
        override fun onLocationChanged(l: Location) { here = l }
        @Deprecated("")
        override fun onStatusChanged(p: String?, s: Int, e: Bundle?) { }
        override fun onProviderEnabled(p: String) { }
        override fun onProviderDisabled(p: String) { }
    }
}
