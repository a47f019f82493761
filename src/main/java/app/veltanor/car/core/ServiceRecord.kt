/*
 * Converts a vehicle service or repair record between the data class and JSON in two shapes.
 * toRequestJson holds only the writable fields sent in requests. toLocalJson extends that object
 * with identity, confirmation, correction and sync state for local storage. parse reads either
 * shape back, so a row written by toLocalJson round-trips through parse. Duplicate handling
 * combines duplicateOf with allowDuplicate in needsDecision.
 */
package app.veltanor.car.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Ein Service- / Reparaturnachweis.
 */
data class ServiceRecord(
    val id: String,
    val vehicleId: String,
    val performedOn: String?,
    val odometerKm: Double?,
    val category: String,
    val title: String?,
    val notes: String?,
    val workshopName: String?,
    val totalAmount: Double?,
    val currency: String?,
    val items: List<RecordItem>,
    /** `null`, wo nichts angehängt ist. */
    val attachmentId: String?,
    /** `"workshop"` = werkstattseitig bestätigt ([isWorkshopConfirmed]). */
    val confirmedBy: String?,
    val workshopConfirmedAt: String?,
    val corrections: List<Correction>,
    /** `true` markiert den Eintrag als simuliert. */
    val simulated: Boolean,
    val rev: Long?,
    val createdAt: String?,
    val updatedAt: String?,
    val deletedAt: String?,
    /** Provenienz je Feld als rohes JSON; fehlt sie, schickt [toRequestJson] "manual" für gesetzte Felder. */
    val fieldSourcesRaw: String? = null,
    val pending: Boolean = false,
    /** true = bewusst akzeptiertes Duplikat. */
    val allowDuplicate: Boolean = false,
    val duplicateOf: List<String> = emptyList(),
) {
    /** Als Duplikat gemeldet und nicht bewusst akzeptiert. */
    val needsDecision: Boolean get() = duplicateOf.isNotEmpty() && !allowDuplicate

    /** Werkstattseitig bestätigt. */
    val isWorkshopConfirmed: Boolean get() = confirmedBy == "workshop"

    /** Die schreibbaren Felder für Requests. */
    fun toRequestJson(): JSONObject = JSONObject().apply {
        // Only writable fields go out here. id, vehicleId, confirmation, corrections, rev and
        // timestamps are left to toLocalJson.
        putNullable("performedOn", performedOn)
        putNullable("odometerKm", odometerKm)
        put("category", category)
        putNullable("title", title)
        putNullable("notes", notes)
        putNullable("workshopName", workshopName)
        putNullable("totalAmount", totalAmount)
        putNullable("currency", currency)
        // Each item becomes an object with kind, name, quantity and amount, in list order. An
        // empty list still yields an empty array.
        put(
            "items",
            JSONArray(items.map {
                JSONObject().apply {
                    putNullable("kind", it.kind)
                    putNullable("name", it.name)
                    putNullable("quantity", it.quantity)
                    putNullable("amount", it.amount)
                }
            }),
        )
        putNullable("attachmentId", attachmentId)
        // Stored provenance is reused when it parses as a JSON object. If it is absent or fails to
        // parse, runCatching yields null and provenance() builds a manual-origin map from the
        // current values instead.
        put("fieldSources", fieldSourcesRaw?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: provenance())
        // Written even when false, so the request always states whether a duplicate is accepted.
        put("allowDuplicate", allowDuplicate)
    }

    /**
     * Adds {"origin":"manual"} under the key only when the field is set. Absent fields get no
     * entry at all.
     */
    private fun JSONObject.putManual(k: String, present: Boolean) {
        if (present) put(k, JSONObject().put("origin", "manual"))
    }

    /** Wie die DB-Zeile (für lokale Persistenz). */
    fun toLocalJson(): JSONObject = toRequestJson().apply {
        // Identity fields are added on top of the request object, so the stored row contains every
        // request key as well.
        put("id", id)
        put("vehicleId", vehicleId)
        putNullable("confirmedBy", confirmedBy)
        putNullable("workshopConfirmedAt", workshopConfirmedAt)
        put(
            "corrections",
            JSONArray(
                corrections.map {
                    JSONObject().apply {
                        putNullable("at", it.at)
                        putNullable("by", it.by)
                        put(
                            "changes",
                            JSONObject().apply {
                                // Each change is written as a two-element array [before, after].
                                // Nulls become JSONObject.NULL so the array keeps length 2, which
                                // parse requires before it reads an entry back.
                                it.changes.forEach { (k, p) ->
                                    put(k, JSONArray().put(p.first ?: JSONObject.NULL).put(p.second ?: JSONObject.NULL))
                                }
                            },
                        )
                    }
                },
            ),
        )
        put("simulated", simulated)
        putNullable("rev", rev)
        putNullable("createdAt", createdAt)
        putNullable("updatedAt", updatedAt)
        putNullable("deletedAt", deletedAt)
        // The underscore keys hold local sync state. parse reads the same keys back as pending and
        // duplicateOf.
        put("_pending", pending)
        put("_duplicateOf", JSONArray(duplicateOf))
    }

    /**
     * Covers five fields only: notes, currency, category and items never get a provenance entry.
     * With only title set, the result is {"title":{"origin":"manual"}}.
     */
    private fun provenance() = JSONObject().apply {
        putManual("performedOn", performedOn != null)
        putManual("odometerKm", odometerKm != null)
        putManual("title", title != null)
        putManual("workshopName", workshopName != null)
        putManual("totalAmount", totalAmount != null)
    }

    companion object {
        /** Korrektur-Wert als String; ganze Zahlen ohne ".0". */
        private fun JSONArray.plain(i: Int): String? {
            // A numeric value with no fractional part is printed as a whole number: 12.0 gives
            // "12", while 12.5 gives "12.5". Non-numbers use toString.
            if (isNull(i)) return null
            val o = get(i)
            return if (o is Number && o.toDouble() == Math.floor(o.toDouble())) {
                o.toLong().toString()
            } else {
                o.toString()
            }
        }

        /** Server-Record oder gespeicherte Zeile. Ohne id bzw. ohne vehicleId und Fallback → `null`. */
        fun parse(o: JSONObject, fallbackVehicleId: String? = null): ServiceRecord? {
            // A record without id is rejected. The stored vehicleId wins over fallbackVehicleId,
            // and with neither present the result is null.
            val id = o.str("id") ?: return null
            val vehicleId = o.str("vehicleId") ?: fallbackVehicleId ?: return null
            return ServiceRecord(
                id = id,
                vehicleId = vehicleId,
                performedOn = o.str("performedOn"),
                odometerKm = o.dbl("odometerKm"),
                category = o.str("category") ?: "other",
                title = o.str("title"),
                notes = o.str("notes"),
                workshopName = o.str("workshopName"),
                totalAmount = o.dbl("totalAmount"),
                currency = o.str("currency"),
                items = o.arr("items")?.objects()?.map {
                    RecordItem(it.str("kind"), it.str("name"), it.dbl("quantity"), it.dbl("amount"))
                } ?: emptyList(),
                attachmentId = o.str("attachmentId"),
                confirmedBy = o.str("confirmedBy"),
                workshopConfirmedAt = o.str("workshopConfirmedAt"),
                corrections = o.arr("corrections")?.objects()?.map { c ->
                    val changes = linkedMapOf<String, Pair<String?, String?>>()
                    // Entries whose array has fewer than two elements are skipped. The linked map
                    // keeps keys in the order that keys() returns them.
                    c.obj("changes")?.let { ch ->
                        ch.keys().forEach { k ->
                            ch.arr(k)?.let { p -> if (p.length() >= 2) changes[k] = p.plain(0) to p.plain(1) }
                        }
                    }
                    Correction(c.str("at"), c.str("by"), changes)
                } ?: emptyList(),
                simulated = o.bool("simulated") ?: false,
                rev = o.long("rev"),
                createdAt = o.str("createdAt"),
                updatedAt = o.str("updatedAt"),
                deletedAt = o.str("deletedAt"),
                fieldSourcesRaw = o.obj("fieldSources")?.toString(),
                pending = o.bool("_pending") ?: false,
                allowDuplicate = o.bool("allowDuplicate") ?: false,
                duplicateOf = o.arr("_duplicateOf")?.strings() ?: emptyList(),
            )
        }
    }
}
