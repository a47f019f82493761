/*
 * A history event record that round-trips through org.json: toJson writes its fields into a
 * JSONObject, and the companion parse rebuilds an event from such an object. Nested readings and
 * explanation are handled by their own toJson and parse, so their format lives in those types.
 */
package app.veltanor.car.core

import org.json.JSONObject

/** Подробное событие истории. */
data class CarEvent(
    val id: String,
    val seq: Long,
    val type: String,
    val origin: String?,
    val simulated: Boolean,
    val code: String?,
    val baseCode: String?,
    val suffix: String?,
    val codeKind: String?,
    val ecu: String?,
    val codeStatus: String?,
    val rawText: String?,
    val readings: Readings?,
    val clearedEventId: String?,
    val measuredAt: String?,
    val receivedAt: String?,
    val explanation: Explanation?,
    val explainResult: String?,
) {
    /**
     * id, seq, type and simulated are always written with put; every other field, including the
     * nested readings and explanation, goes through putNullable.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("seq", seq).put("type", type).putNullable("origin", origin)
        .put("simulated", simulated).putNullable("code", code).putNullable("baseCode", baseCode)
        .putNullable("suffix", suffix).putNullable("codeKind", codeKind).putNullable("ecu", ecu)
        .putNullable("codeStatus", codeStatus).putNullable("rawText", rawText)
        .putNullable("readings", readings?.toJson()).putNullable("clearedEventId", clearedEventId)
        .putNullable("measuredAt", measuredAt).putNullable("receivedAt", receivedAt)
        .putNullable("explanation", explanation?.toJson()).putNullable("explainResult", explainResult)

    companion object {
        fun parse(o: JSONObject): CarEvent? {
            // When str yields null for id or type, parse drops the whole event by returning null
            // instead of throwing; every other field may be absent.
            val id = o.str("id") ?: return null
            val type = o.str("type") ?: return null
            // A missing seq falls back to 0 and a missing simulated to false. The other fields
            // stay null, and Readings.parse and Explanation.parse receive whatever obj returns for
            // their keys.
            return CarEvent(
                id, o.long("seq") ?: 0, type, o.str("origin"), o.bool("simulated") ?: false,
                o.str("code"), o.str("baseCode"), o.str("suffix"), o.str("codeKind"), o.str("ecu"),
                o.str("codeStatus"), o.str("rawText"), Readings.parse(o.obj("readings")),
                o.str("clearedEventId"), o.str("measuredAt"), o.str("receivedAt"),
                Explanation.parse(o.obj("explanation")), o.str("explainResult"),
            )
        }
    }
}
