package app.veltanor.car.core

import java.time.Instant
import org.json.JSONArray

/**
 * Локальная очередь событий head-unit (показания, коды, сессии, очистки),
 * хранимая одним JSON-массивом; длина не больше [MAX].
 */
object HeadUnitOutbox {
    const val MAX = 200
    const val BATCH = 50

    /**
     * A null string, invalid JSON or an entry that parseLocal rejects yields an empty list or a
     * skipped item, never an exception.
     */
    fun parse(raw: String?): List<HeadUnitEvent> =
        raw?.let { runCatching { JSONArray(it) }.getOrNull() }?.objects()
            ?.mapNotNull { o -> HeadUnitEvent.parseLocal(o) }
            ?: emptyList()

    /** Дописать события; при переполнении сверх [MAX] вытесняем старейшее
     *  показание, а если показаний нет — старейшее событие. */
    fun append(current: List<HeadUnitEvent>, added: List<HeadUnitEvent>): List<HeadUnitEvent> {
        // New events go after existing ones, so the list stays oldest first and index order
        // decides which entry is evicted.
        var out = current + added
        while (out.size > MAX) {
            val cutAt = out.indexOfFirst { it.type == "reading" }
            out = if (cutAt >= 0) out.filterIndexed { i, _ -> i != cutAt } else out.drop(1)
        }
        return out
    }

    fun toJson(list: List<HeadUnitEvent>): String =
        JSONArray(list.map { it.toLocalJson() }).toString()

    /**
     * Провизорная строка ленты телефона для локального события: id `local:<ключ>`.
     * - reading — строка с показаниями;
     * - dtc/alert — строка кода с объяснением;
     * - cleared — ссылка на очищенное событие (серверный id, если известен, иначе локальный);
     * - прочие типы — null.
     */
    fun provisional(
        e: HeadUnitEvent,
        serverIdOf: (String) -> String?,
        explain: (String, String?) -> Explanation?,
    ): CarEvent? {
        // A signal not found in VehicleRules.CODES falls back to the event's own code.
        val code = e.signal?.let { VehicleRules.CODES[it] } ?: e.code
        // Any signal-based event is marked as a screen alert, even when its code came from e.code.
        val codeKind = if (e.signal != null) "screen_alert" else null
        val at = runCatching { Instant.parse(e.measuredAt).epochSecond }.getOrDefault(0L)
        // seq: (2^62 − 1) + 4·секунды измерения; +1 для dtc/alert, +2 для cleared.
        val seq = 4611686018427387903L + at * 4
        return when (e.type) {
            "reading" -> CarEvent(
                localId(e.eventKey), seq, "reading", "vehicle",
                e.emulator, null, null, null, null,
                null, null, null,
                Readings(e.odometerKm, e.socPercent, e.rangeKm, null, e.fuelPercent),
                null, e.measuredAt, null,
                null, null,
            )
            "dtc", "alert" -> CarEvent(
                localId(e.eventKey), seq + 1,
                e.type, "vehicle", e.emulator,
                code, code, null, codeKind, null,
                e.codeStatus ?: "active", e.rawText,
                null, null,
                e.measuredAt, null,
                code?.let { explain(it, codeKind) }, null,
            )
            "cleared" -> CarEvent(
                localId(e.eventKey), seq + 2,
                "cleared", "vehicle", e.emulator,
                null, null, null, null,
                null, null, null, null,
                e.clearedEventKey?.let { serverIdOf(it) ?: localId(it) },
                e.measuredAt, null,
                null, null,
            )
            else -> null
        }
    }

    fun localId(eventKey: String) = "local:$eventKey"

    /**
     * Recognises only ids built by localId.
     */
    fun isLocal(id: String) = id.startsWith("local:")
}
