/*
 * Models one expense entry and converts it to and from JSON. toRequestJson builds the server body,
 * and toLocalJson adds the id, vehicle and sync flags on top of it for the offline cache. parse
 * and parseList read those cache records back, and toJson writes a whole list in the local form.
 * categoriesFor filters the fixed category list by a powertrain string.
 */
package app.veltanor.car.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * One expense record — the driver-editable cost log, with its request body ([toRequestJson])
 * and offline-cache record ([toLocalJson]).
 */
data class Expense(
    val id: String,
    val vehicleId: String,
    val spentOn: String,
    val category: String,
    val amount: Double,
    val currency: String,
    val odometerKm: Double? = null,
    val liters: Double? = null,
    val fullTank: Boolean? = null,
    val note: String? = null,
    val simulated: Boolean = false,
    val pending: Boolean = false,
) {
    /**
     * The match is an exact, case-sensitive comparison with "fuel"; when it is false,
     * toRequestJson leaves liters and fullTank out of the body.
     */
    val isFuel: Boolean get() = category == "fuel"

    /** The server's create/update body. */
    fun toRequestJson(): JSONObject = JSONObject()
        .put("spentOn", spentOn)
        .put("category", category)
        .put("amount", amount)
        .put("currency", currency)
        .putNullable("odometerKm", odometerKm?.toLong())
        // Liters/fullTank are fuel-only — omit them for non-fuel categories.
        .putNullable("liters", liters.takeIf { isFuel })
        .putNullable("fullTank", fullTank.takeIf { isFuel })
        .putNullable("note", note)

    /** The offline-cache record — the request fields plus id/vehicleId/simulated/_pending. */
    fun toLocalJson(): JSONObject = toRequestJson()
        .put("id", id)
        .put("vehicleId", vehicleId)
        .put("simulated", simulated)
        .put("_pending", pending)

    companion object {
        // categoriesFor keeps this order, and parse turns any category not in this list into
        // "other".
        val CATEGORIES = listOf(
            "fuel", "charging", "insurance", "registration", "wash", "tires",
            "parking", "fine", "accessories", "repair", "other",
        )

        /** categoriesFor hides the powertrain-irrelevant category (fuel for BEV,
         *  charging for ICE/HEV). */
        fun categoriesFor(powertrain: String?): List<String> = CATEGORIES.filter { cat ->
            !((cat == "fuel" && powertrain == "bev") || (cat == "charging" && (powertrain == "ice" || powertrain == "hev")))
        }

        // Returns null only when id or spentOn is missing; other absent fields fall back to an
        // empty vehicleId or currency, an amount of 0.0, and simulated and pending set to false.
        fun parse(o: JSONObject): Expense? {
            val id = str(o, "id") ?: return null
            val spentOn = str(o, "spentOn") ?: return null
            // The lookup is case-sensitive, so a stored "Fuel" is parsed as "other".
            val rawCat = str(o, "category")
            return Expense(
                id = id,
                vehicleId = str(o, "vehicleId").orEmpty(),
                spentOn = spentOn,
                category = rawCat?.takeIf { it in CATEGORIES } ?: "other",
                amount = dbl(o, "amount") ?: 0.0,
                currency = str(o, "currency").orEmpty(),
                odometerKm = dbl(o, "odometerKm"),
                liters = dbl(o, "liters"),
                fullTank = bool(o, "fullTank"),
                note = str(o, "note"),
                simulated = bool(o, "simulated") ?: false,
                pending = bool(o, "_pending") ?: false,
            )
        }

        /** Parses the offline list cache (a JSON array); skips unreadable elements. */
        fun parseList(raw: String?): List<Expense> {
            if (raw == null) return emptyList()
            // Malformed JSON gives an empty list instead of throwing, the same as null input.
            val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
            return arr.objects().mapNotNull { parse(it) }
        }

        // A round trip through parseList keeps id, vehicleId, simulated and pending. Liters and
        // fullTank on non-fuel entries come back null, and odometerKm loses its fraction through
        // toLong, so 12345.9 becomes 12345.
        fun toJson(list: List<Expense>): String = JSONArray(list.map { it.toLocalJson() }).toString()
    }
}
