/*
 * Keeps locally stored settings and the device's identity in one immutable record that round-trips
 * through org.json objects. fresh creates a record with a newly generated identifier and random
 * hex secret, toJson writes each property under its own name, and parse reads those names back.
 * parse gives up without an identifier or secret and otherwise uses the constructor's defaults.
 * Any property added must be written in toJson and read in parse under the same key, or it will be
 * lost on the next load.
 */
package app.veltanor.car.data

import app.veltanor.car.core.bool
import app.veltanor.car.core.putNullable
import app.veltanor.car.core.str
import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

/**
 * Everything persisted locally, including the device's own deviceId/deviceSecret pair.
 */
data class Prefs(
    val language: String = "system",
    val deviceId: String,
    val deviceSecret: String,
    val token: String? = null,
    val userId: String? = null,
    val userIsGuest: Boolean = true,
    val userEmail: String? = null,
    val userName: String? = null,
    val serverUrl: String,
    val themeId: String? = null,
    val nightMode: String = "system",
    val activeVehicleId: String? = null,
    val setupDone: Boolean = false,
    val lastSyncAt: String? = null,
    val lastSyncError: String? = null,
    val simEnabled: Boolean = false,
    val eventsLocale: String? = null,
    val uiSounds: Boolean = false,
    val headUnitVehicleId: String? = null,
    val backgroundMonitor: Boolean = false,
    val centerCity: String? = null,
    val carThemeAt: String? = null,
    val push: Boolean = false,
    val pushSent: String? = null
) {
    /**
     * Key names here are the ones parse looks up; nullable properties go through putNullable, the
     * rest through put.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("language", language)
        .put("deviceId", deviceId)
        .put("deviceSecret", deviceSecret)
        .putNullable("token", token)
        .putNullable("userId", userId)
        .put("userIsGuest", userIsGuest)
        .putNullable("userEmail", userEmail)
        .putNullable("userName", userName)
        .put("serverUrl", serverUrl)
        .putNullable("themeId", themeId)
        .put("nightMode", nightMode)
        .putNullable("activeVehicleId", activeVehicleId)
        .put("setupDone", setupDone)
        .putNullable("lastSyncAt", lastSyncAt)
        .putNullable("lastSyncError", lastSyncError)
        .put("simEnabled", simEnabled)
        .putNullable("eventsLocale", eventsLocale)
        .put("uiSounds", uiSounds)
        .putNullable("headUnitVehicleId", headUnitVehicleId)
        .put("backgroundMonitor", backgroundMonitor)
        .putNullable("centerCity", centerCity)
        .putNullable("carThemeAt", carThemeAt)

        .put("push", push)
        .putNullable("pushSent", pushSent)

    companion object {
        // Random UUID as text: 36 characters in hyphenated 8-4-4-4-12 groups.
        fun newDeviceId(): String = UUID.randomUUID().toString().lowercase()
        // Fills 32 bytes from SecureRandom and prints each as two hex digits, giving a
        // 64-character string; a byte of -1 becomes "ff" and 10 becomes "0a".
        fun newDeviceSecret(): String = ByteArray(32).also { SecureRandom().nextBytes(it) }
            .joinToString("") { "%02x".format(it) }

        // Only deviceId, deviceSecret and serverUrl are set; every other property keeps its
        // constructor default.
        fun fresh(defaultServerUrl: String) = Prefs(
            deviceId = newDeviceId(),
            deviceSecret = newDeviceSecret(),
            serverUrl = defaultServerUrl,
        )

        // Returns null when str yields null for deviceId or deviceSecret, since neither has a
        // default to fall back on; serverUrl instead falls back to defaultServerUrl.
        fun parse(o: JSONObject, defaultServerUrl: String): Prefs? {
            val id = o.str("deviceId") ?: return null
            val sec = o.str("deviceSecret") ?: return null
            // Each missing value takes the same default as the constructor, e.g. an absent
            // userIsGuest reads as true and an absent nightMode as "system".
            return Prefs(
                language = o.str("language") ?: "system",
                deviceId = id,
                deviceSecret = sec,
                token = o.str("token"),
                userId = o.str("userId"),
                userIsGuest = o.bool("userIsGuest") ?: true,
                userEmail = o.str("userEmail"),
                userName = o.str("userName"),
                serverUrl = o.str("serverUrl") ?: defaultServerUrl,
                themeId = o.str("themeId"),
                nightMode = o.str("nightMode") ?: "system",
                activeVehicleId = o.str("activeVehicleId"),
                setupDone = o.bool("setupDone") ?: false,
                lastSyncAt = o.str("lastSyncAt"),
                lastSyncError = o.str("lastSyncError"),
                simEnabled = o.bool("simEnabled") ?: false,
                eventsLocale = o.str("eventsLocale"),
                uiSounds = o.bool("uiSounds") ?: false,
                headUnitVehicleId = o.str("headUnitVehicleId"),
                backgroundMonitor = o.bool("backgroundMonitor") ?: false,
                centerCity = o.str("centerCity"),
                carThemeAt = o.str("carThemeAt"),

                push = o.bool("push") ?: false,
                pushSent = o.str("pushSent"),
            )
        }
    }
}
