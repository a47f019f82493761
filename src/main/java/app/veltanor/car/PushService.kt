/*
 * Turns FCM callbacks into app actions. A rotated token triggers the repository's push sync. An
 * incoming message is shown only if three gates pass: the push pref is on, a notification payload
 * is present, and the notification permission is granted on API 33+. The posted notification opens
 * MainActivity with the message id as an extra.
 */
package app.veltanor.car

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * The FCM client: re-registers the device on token rotation and shows incoming
 * notification messages when push is enabled.
 */
class PushService : FirebaseMessagingService() {
    private val app get() = applicationContext as VeltaNorApp

    override fun onNewToken(token: String) {
        app.repo.syncPush()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        if (!app.repo.prefs.push) return
        // Data-only messages end here, and no notification is shown for them.
        val notification = message.notification ?: return
        // With no id in the data, the tag below becomes "nnull" and the request code becomes 0.
        val id = message.data["id"]
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return

        // SINGLE_TOP with CLEAR_TOP reuses a running MainActivity instead of stacking another one.
        // NEW_TASK is needed because a service starts it.
        val intent = Intent(this, MainActivity::class.java).putExtra(Push.EXTRA_ID, id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        // A numeric id such as "42" gives request code 42, which keeps each message's
        // PendingIntent separate. All non-numeric ids share code 0.
        val opens = PendingIntent.getActivity(this, id?.toIntOrNull() ?: 0, intent, flags)

        // The channel must exist before posting on API 26+.
        Push.channel(this, this)
        // Tagged per message id so each message gets its own notification.
        NotificationManagerCompat.from(this).notify(
            "n$id", 1,
            NotificationCompat.Builder(this, Push.CHANNEL)
                .setSmallIcon(R.drawable.ic_stat_veltanor)
                .setContentTitle(notification.title)
                .setContentText(notification.body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(notification.body))
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setContentIntent(opens).setAutoCancel(true).build()
        )
    }
}
