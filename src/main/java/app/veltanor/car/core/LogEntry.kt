package app.veltanor.car.core

import org.json.JSONObject

/**
 * A single per-vehicle log entry together with its JSON mapping. Values round-trip
 * verbatim; nothing is invented during parsing.
 */
data class LogEntry(
    val id: String,
    val vehicleId: String,
    val type: String,
    val occurredAt: String?,
    val title: String?,
    val body: String?,
    val code: String? = null,
    val codeKind: String? = null,
    val eventId: String? = null,
    val definitionId: String? = null,
    val definitionVersion: Int? = null,
    val origin: String? = null,
    val simulated: Boolean = false,
    val deviceId: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val deletedAt: String? = null,
    val rev: Long? = null,
    val pending: Boolean = false
) {
    /** Request body without lifecycle fields. */
    fun toRequestJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("vehicleId", vehicleId)
        .put("type", type)
        .putNullable("occurredAt", occurredAt).putNullable("title", title).putNullable("body", body)
        .putNullable("code", code).putNullable("codeKind", codeKind).putNullable("eventId", eventId)
        .putNullable("definitionId", definitionId).putNullable("definitionVersion", definitionVersion)
        .putNullable("origin", origin).put("simulated", simulated)
        .putNullable("deviceId", deviceId)

    /** Full local representation, including lifecycle fields and the pending flag. */
    fun toLocalJson(): JSONObject = toRequestJson()
        .putNullable("createdAt", createdAt).putNullable("updatedAt", updatedAt)
        .putNullable("deletedAt", deletedAt).putNullable("rev", rev)
        .put("_pending", pending)

    companion object {
        /** Returns null when the id is missing, or when the vehicle id is missing and no fallback is given. */
        fun parse(o: JSONObject, fallbackVehicleId: String? = null): LogEntry? {
            // Without an id the entry cannot be keyed, so the whole record is dropped.
            val id = o.str("id") ?: return null
            // A vehicleId in the JSON takes precedence over the fallback, which fills in only when
            // the field reads as null.
            val vehicleId = o.str("vehicleId") ?: fallbackVehicleId ?: return null
            // Missing fields default as follows: type becomes "note", simulated and pending become
            // false, and every other optional field stays null. Pending is read from "_pending",
            // which only toLocalJson writes, so parsing a request body always yields pending =
            // false.
            return LogEntry(
                id = id, vehicleId = vehicleId,
                type = o.str("type") ?: "note",
                occurredAt = o.str("occurredAt"), title = o.str("title"), body = o.str("body"),
                code = o.str("code"), codeKind = o.str("codeKind"), eventId = o.str("eventId"),
                definitionId = o.str("definitionId"), definitionVersion = o.int("definitionVersion"),
                origin = o.str("origin"), simulated = o.bool("simulated") ?: false,
                deviceId = o.str("deviceId"), createdAt = o.str("createdAt"), updatedAt = o.str("updatedAt"),
                deletedAt = o.str("deletedAt"), rev = o.long("rev"), pending = o.bool("_pending") ?: false
            )
        }
    }
}
