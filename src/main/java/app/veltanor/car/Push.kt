package app.veltanor.car

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit

/**
 * The FCM client's small fixed contract: device token, notification channel and
 * the extra that carries a tapped message's id.
 */
object Push {
    /**
     * Changing this id creates a new channel, and the user's settings for the old one no longer
     * apply.
     */
    const val CHANNEL = "messages"

    /** The Activity extra that carries the tapped message's server id. */
    const val EXTRA_ID = "id"

    /** The FCM token, or null when it can't be had within 25s. */
    fun address(context: Context): String? {
        // Any failure (including a missing Firebase setup) yields null instead of a crash.
        return runCatching {
            // Initialise only when no app exists, since a second default initialisation throws.
            if (FirebaseApp.getApps(context).isEmpty()) FirebaseApp.initializeApp(context)
            // Blocks the calling thread for up to 25 seconds.
            Tasks.await(FirebaseMessaging.getInstance().token, 25, TimeUnit.SECONDS)
        }.getOrNull()
    }

    /** Idempotent: the system keeps one channel per id. */
    fun channel(app: Context, words: Context) {
        // Channels exist only from API 26; older systems ignore the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The system service comes from app; words only supplies the channel name.
            app.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, words.getString(R.string.push_channel), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }
}
