/*
 * Posts an ongoing, low-importance notice and moves this service into the foreground while
 * [Walkie] runs the radio. [Walkie.start] starts it with a plain start and [Walkie.stop] stops it.
 * The notice's "Stop" action starts this same service with the STOP action, which routes back into
 * [Walkie.stop]. On Android 14 and later it claims only the foreground types whose permissions are
 * granted, and it stops itself when it can claim none or when going foreground throws.
 */
package app.veltanor.walkie

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Keeps walkie running in the foreground.
 *
 * Everything real is in [Walkie]; this only owns the foreground notice, in the walkie
 * channel. Tapping it opens the app, and "Stop" takes the radio down without opening
 * anything.
 */
class WalkieService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Each path returns START_NOT_STICKY, so the system does not restart the service after killing
     * it. Titles fall back to fixed text when [Walkie.settings] is null.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Let the rider stop walkie from the notice, without opening the app.
        if (intent?.action == STOP) {
            Walkie.stop(this)
            return START_NOT_STICKY
        }

        val config = Walkie.settings
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            manager.createNotificationChannel(
                NotificationChannel("walkie", config?.notice ?: "VeltaNor", NotificationManager.IMPORTANCE_LOW)
            )

        val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
        // Request codes 1 and 2 keep the stop and open PendingIntents apart. If there is no launch
        // intent, opening is null and tapping the notice does nothing.
        val stopping = PendingIntent.getService(this, 1, Intent(this, WalkieService::class.java).setAction(STOP), flag)
        val opening = packageManager.getLaunchIntentForPackage(packageName)
            ?.let { PendingIntent.getActivity(this, 2, it, flag) }
        val notice = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(this, "walkie") else Notification.Builder(this))
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle(config?.notice ?: "VeltaNor")
            .setContentIntent(opening)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(0, config?.noticeStop ?: "Stop", stopping).build())
            .build()

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Claim only the service types whose permissions were granted.
                var types = 0
                // For example, with only RECORD_AUDIO granted, types ends as MICROPHONE alone.
                if (granted(android.Manifest.permission.RECORD_AUDIO)) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                if (granted(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    || granted(android.Manifest.permission.ACCESS_COARSE_LOCATION)) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                if (granted(android.Manifest.permission.BLUETOOTH_CONNECT)) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                if (types == 0) {
                    stopSelf()
                    return START_NOT_STICKY
                }
                startForeground(NOTICE, notice, types)
            } else {
                startForeground(NOTICE, notice)
            }
        } catch (_: RuntimeException) {
            // Going foreground can be refused. The radio keeps running, since [Walkie] owns it,
            // not this service.
            stopSelf()
        }
        return START_NOT_STICKY
    }

    private fun granted(what: String) =
        checkSelfPermission(what) == PackageManager.PERMISSION_GRANTED

    private companion object {
        const val STOP = "app.veltanor.walkie.STOP"
        /**
         * A fixed id, so each later start replaces the same notice.
         */
        const val NOTICE = 47474
    }
}
