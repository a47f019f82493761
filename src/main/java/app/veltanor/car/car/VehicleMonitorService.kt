package app.veltanor.car.car

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import app.veltanor.car.R
import app.veltanor.car.VeltaNorApp
import app.veltanor.car.core.AlertNotices
import app.veltanor.car.data.SignalReport

/**
 * Keeps the head unit watching the bound car while the app is in the background: the monitor is
 * held while this runs, under a notice in the service channel, and each warning that
 * [AlertNotices] plans gets a notice in the alerts channel.
 */
class VehicleMonitorService : Service() {
    private val app get() = application as VeltaNorApp

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Creating a channel again with the same id only updates its texts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(RUNNING, getString(R.string.bg_channel_service), NotificationManager.IMPORTANCE_LOW)
                    .apply { description = getString(R.string.bg_channel_service_desc) }
            )
            manager.createNotificationChannel(
                NotificationChannel(ALERTS, getString(R.string.bg_channel_alerts), NotificationManager.IMPORTANCE_HIGH)
                    .apply { description = getString(R.string.bg_channel_alerts_desc) }
            )
        }
        app.monitor.alerts = { report, seen -> notices(report, seen) }
        app.monitor.acquire(false)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Every start promised the foreground, so each one enters it (again).
        val notice = NotificationCompat.Builder(this, RUNNING)
            .setSmallIcon(R.drawable.ic_stat_veltanor)
            .setContentTitle(getString(R.string.bg_running_title))
            .setContentText(getString(R.string.bg_running_body))
            .setContentIntent(opening())
            .setOngoing(true)
            .build()
        // The Wi-Fi grants in the manifest always allow the connected-device type.
        ServiceCompat.startForeground(
            this, NOTICE, notice,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0,
        )
        return START_STICKY
    }

    override fun onDestroy() {
        app.monitor.alerts = null
        app.monitor.release(false)
        super.onDestroy()
    }

    /** Posts the planned warnings and withdraws the cleared ones; while a screen shows the car,
     *  its warnings are on it, so only the withdrawals go out. */
    private fun notices(report: SignalReport, seen: Boolean) {
        val plan = AlertNotices.plan(report.events, report.shown)
        val manager = NotificationManagerCompat.from(this)
        for (tag in plan.cancel) manager.cancel(tag, ALERT)
        if (seen) return
        // From API 33 posting needs POST_NOTIFICATIONS; without it the system drops the notice.
        for (n in plan.post) {
            manager.notify(
                n.tag, ALERT,
                NotificationCompat.Builder(this, ALERTS)
                    .setSmallIcon(R.drawable.ic_stat_veltanor)
                    .setContentTitle(n.title ?: getString(R.string.bg_alert_generic))
                    .setContentText(getString(R.string.bg_alert_body))
                    .setSubText(n.code)
                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setContentIntent(opening())
                    .setAutoCancel(true)
                    .build()
            )
        }
    }

    /** Opens the app; null when the package has no launcher activity. */
    private fun opening(): PendingIntent? =
        packageManager.getLaunchIntentForPackage(packageName)
            ?.let { PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE) }

    companion object {
        private const val RUNNING = "monitor"
        private const val ALERTS = "car_alerts"
        /** Must not be 0, or startForeground rejects it. */
        private const val NOTICE = 4711
        private const val ALERT = 1

        /** Runs the service while this is a head unit with a bound vehicle and background
         *  monitoring on; stops it otherwise. */
        fun sync(context: Context) {
            val app = context.applicationContext as VeltaNorApp
            val prefs = app.repo.prefs
            val intent = Intent(app, VehicleMonitorService::class.java)
            if (app.automotive && prefs.headUnitVehicleId != null && prefs.backgroundMonitor) {
                // A refused start (the app in the background) leaves monitoring to the screen.
                try {
                    ContextCompat.startForegroundService(app, intent)
                } catch (_: RuntimeException) {
                }
            } else {
                app.stopService(intent)
            }
        }
    }
}
