/*
 * Holds one stored vehicle and converts it to and from org.json objects. toRequestJson emits only
 * the user-editable fields; toLocalJson starts from that same object and adds the id, timestamps,
 * nested provider, snapshot, photo and lastScan objects plus the _dirty and _deleted flags. parse
 * reads that local form back, so the keys toLocalJson writes and parse reads must stay in step.
 */
package app.veltanor.car.core

import org.json.JSONObject

/**
 * A vehicle as the app stores and displays it.
 */
data class Vehicle(
    val id: String,
    val variantId: String?,
    val unknownVariant: UnknownVariant?,
    val nickname: String?,
    val vin: String?,
    val odometerKm: Double?,
    val odometerUpdatedAt: String?,
    val usageCountry: String,
    val createdAt: String?,
    val updatedAt: String?,
    val provider: ProviderState?,
    val dirty: Boolean = false,
    val deleted: Boolean = false,
    val variantSnapshot: VariantSnapshot? = null,
    val photoSha: String? = null,
    val lastScan: LastScan? = null,
) {
    /** The request body — never the bookkeeping flags. */
    fun toRequestJson(): JSONObject = JSONObject()
        .putNullable("variantId", variantId)
        .putNullable("unknownVariant", unknownVariant?.let {
            // The nested object is built only when unknownVariant is set, and carries the make and
            // model texts and the year.
            JSONObject()
                .putNullable("makeText", it.makeText)
                .putNullable("modelText", it.modelText)
                .putNullable("year", it.year)
        })
        .putNullable("nickname", nickname)
        .putNullable("vin", vin)
        .putNullable("odometerKm", odometerKm)
        .put("usageCountry", usageCountry)

    /** The full local form, bookkeeping included. */
    fun toLocalJson(): JSONObject = toRequestJson()
        .put("id", id)
        .putNullable("odometerUpdatedAt", odometerUpdatedAt)
        .putNullable("createdAt", createdAt)
        .putNullable("updatedAt", updatedAt)
        .putNullable("provider", provider?.toJson())
        .put("_dirty", dirty)
        .put("_deleted", deleted)
        .putNullable("variantSnapshot", variantSnapshot?.toJson())
        .putNullable(
            "photo",
            photoSha?.let { JSONObject().put("sha256", it) },
        )
        .putNullable("lastScan", lastScan?.toJson())

    companion object {
        // Reads the form that toLocalJson writes, nested parts included; a record without an "id"
        // string yields null rather than a vehicle.
        fun parse(o: JSONObject): Vehicle? {
            val id = o.str("id") ?: return null
            val uv = o.obj("unknownVariant")
            // Absent keys fall back: usageCountry to "IQ" and both flags to false. photoSha comes
            // from the "sha256" field inside the "photo" object, which matches how toLocalJson
            // wraps it.
            return Vehicle(
                id = id,
                variantId = o.str("variantId"),
                unknownVariant = uv?.let {
                    // Rebuilt from the same three keys that toRequestJson writes, so an unknown
                    // variant round-trips.
                    UnknownVariant(it.str("makeText"), it.str("modelText"), it.int("year"))
                },
                nickname = o.str("nickname"),
                vin = o.str("vin"),
                odometerKm = o.dbl("odometerKm"),
                odometerUpdatedAt = o.str("odometerUpdatedAt"),
                usageCountry = o.str("usageCountry") ?: "IQ",
                createdAt = o.str("createdAt"),
                updatedAt = o.str("updatedAt"),
                provider = ProviderState.parse(o.obj("provider")),
                dirty = o.bool("_dirty") ?: false,
                deleted = o.bool("_deleted") ?: false,
                variantSnapshot = VariantSnapshot.parse(o.obj("variantSnapshot")),
                photoSha = o.obj("photo")?.str("sha256"),
                lastScan = LastScan.parse(o.obj("lastScan")),
            )
        }
    }
}
