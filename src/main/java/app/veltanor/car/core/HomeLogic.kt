/*
 * Derives Home screen state from the event list. Active alerts are dtc or alert events whose id no
 * cleared event points at, newest seq first. The latest reading is picked by seq, and the status
 * checks provider state before the alert count.
 */
package app.veltanor.car.core

import java.time.Instant
import java.time.temporal.ChronoUnit

/** Pure derivations for the Home screen. */
internal object HomeLogic {

    fun activeAlerts(events: List<CarEvent>): List<CarEvent> {
        val cleared = events.filter { it.type == "cleared" }.mapNotNull { it.clearedEventId }.toSet()
        return events.filter { (it.type == "dtc" || it.type == "alert") && it.id !in cleared }
            .sortedByDescending { it.seq }
    }

    fun lastReading(events: List<CarEvent>): CarEvent? =
        events.filter { it.type == "reading" && it.readings != null }.maxByOrNull { it.seq }

    /**
     * Order matters: a missing provider, or one whose key or status is none, wins over
     * auth_expired, offline and stale, and alerts only count when none of these applies.
     */
    fun status(provider: ProviderState?, activeAlertCount: Int): HomeStatus = when {
        provider == null || provider.key == "none" || provider.status == "none" -> HomeStatus.NO_PROVIDER
        provider.status == "auth_expired" -> HomeStatus.AUTH_EXPIRED
        provider.status == "offline" -> HomeStatus.DEVICE_OFFLINE
        provider.status == "stale" -> HomeStatus.STALE
        activeAlertCount > 0 -> HomeStatus.OK_WITH_ALERTS
        else -> HomeStatus.OK_NO_ALERTS
    }

    /**
     * Position in this list ranks urgency; a value not listed gets index -1 and ranks below info.
     */
    private val URGENCY_ORDER = listOf("info", "check_soon", "urgent", "stop_safely")

    fun highestUrgency(alerts: List<CarEvent>): String? =
        alerts.mapNotNull { it.explanation?.urgency }.maxByOrNull { URGENCY_ORDER.indexOf(it) }

    /** ISO-8601 → epoch millis, else null. */
    fun epochMillis(iso: String?): Long? =
        iso?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() }

    /**
     * Truncated to whole seconds so the ISO string has no fractional part.
     */
    fun nowIso(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()
}
