/*
 * Holds a copy of a variant's display data that can be written to and read back from JSON. toJson
 * writes every field and uses putNullable for the nullable ones, while parse reads the same keys
 * back. of builds a snapshot from a Catalog by looking up the variant, then its model, then that
 * model's make.
 */
package app.veltanor.car.core

import org.json.JSONObject

/**
 * Inlined copy of a catalog variant: localized make, model and trim names,
 * years, powertrain, market and the archived flag.
 */
data class VariantSnapshot(
    val archived: Boolean,
    val make: Map<String, String>,
    val model: Map<String, String>,
    val trim: Map<String, String>,
    val yearFrom: Int?,
    val yearTo: Int?,
    val powertrain: String?,
    val market: String?,
) {
    /**
     * The make, model and trim maps are each wrapped in a JSONObject, so each becomes a nested
     * object with the same keys as its map.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("archived", archived)
        .put("make", JSONObject(make))
        .put("model", JSONObject(model))
        .put("trim", JSONObject(trim))
        .putNullable("yearFrom", yearFrom)
        .putNullable("yearTo", yearTo)
        .putNullable("powertrain", powertrain)
        .putNullable("market", market)

    companion object {
        // Returns null for a null object, and a missing archived value is read as false.
        fun parse(j: JSONObject?): VariantSnapshot? {
            if (j == null) return null
            return VariantSnapshot(
                archived = j.bool("archived") ?: false,
                make = j.l10n("make"),
                model = j.l10n("model"),
                trim = j.l10n("trim"),
                yearFrom = j.int("yearFrom"),
                yearTo = j.int("yearTo"),
                powertrain = j.str("powertrain"),
                market = j.str("market"),
            )
        }

        /** Captures a snapshot of a catalog variant; null if the catalog or
         *  the variant is missing. */
        fun of(catalog: Catalog?, variantId: String): VariantSnapshot? {
            if (catalog == null) return null
            // Only a missing variant ends the lookup. A missing model or make just leaves that
            // name map empty.
            val v = catalog.variant(variantId) ?: return null
            val model = catalog.model(v.modelId)
            val make = catalog.make(model?.makeId)
            // Snapshots built from the catalog are never marked archived.
            return VariantSnapshot(
                archived = false,
                make = make?.names ?: emptyMap(),
                model = model?.names ?: emptyMap(),
                trim = v.trim,
                yearFrom = v.yearFrom,
                yearTo = v.yearTo,
                powertrain = v.powertrain,
                market = v.market,
            )
        }
    }
}
