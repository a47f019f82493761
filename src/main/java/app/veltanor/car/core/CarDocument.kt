package app.veltanor.car.core

import java.time.LocalDate
import java.time.temporal.ChronoUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * One vehicle document: the extracted fields only, never the scan itself.
 * [hasPhoto] only marks that a scan photo exists.
 *
 * @param pending local-only flag, stored on disk as `_pending`.
 * @param deleted local-only delete marker, stored on disk as `_deleted`.
 */
data class CarDocument(
    val id: String,
    val vehicleId: String,
    val kind: String,
    val title: String?,
    val number: String?,
    /** ISO date; only the first 10 characters are read. */
    val expiresOn: String?,
    /** A scan photo exists. */
    val hasPhoto: Boolean = false,
    /** ISO date. */
    val issuedOn: String? = null,
    val note: String? = null,
    val pending: Boolean = false,
    val deleted: Boolean = false,
) {
    /** Whole days until expiry; negative once expired; null without a date. */
    fun daysLeft(today: LocalDate): Long? =
        expiresOn?.take(10)
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            ?.let { ChronoUnit.DAYS.between(today, it) }

    /** Due soon within [SOON_DAYS] days, expired below zero. */
    fun state(today: LocalDate): DocState {
        // An unparseable date gives null here too, so it reads as NO_EXPIRY instead of throwing.
        val left = daysLeft(today) ?: return DocState.NO_EXPIRY
        return when {
            // The negative check must come first, because any negative count is also at or under
            // SOON_DAYS.
            left < 0 -> DocState.EXPIRED
            // Zero days left means it expires today, so it counts as due soon, not expired.
            left <= SOON_DAYS -> DocState.DUE_SOON
            else -> DocState.VALID
        }
    }

    /** The POST/PUT body. */
    fun toRequestJson(): JSONObject = JSONObject()
        .put("kind", kind)
        .putNullable("title", title)
        .putNullable("number", number)
        .putNullable("issuedOn", issuedOn)
        .putNullable("expiresOn", expiresOn)
        .putNullable("note", note)

    /**
     * The local flags and id are added only here, so they are kept on disk but never sent in the
     * request body. On parse, only the presence of "photo" is read back.
     */
    fun toJson(): JSONObject = toRequestJson()
        .put("id", id)
        .put("vehicleId", vehicleId)
        .putNullable("photo", if (hasPhoto) JSONObject().put("sha256", "kept") else null)
        .put("_pending", pending)
        .put("_deleted", deleted)

    companion object {
        /** Days left at or under which a document counts as due soon. */
        const val SOON_DAYS = 30L

        /** Known kinds; anything else parses as "other". */
        val KINDS = listOf(
            "registration", "insurance", "driving_license",
            "inspection", "ownership", "other",
        )

        fun parse(o: JSONObject): CarDocument? {
            // A record without an id is dropped, and parseList skips it.
            val id = o.str("id") ?: return null
            return CarDocument(
                id = id,
                vehicleId = o.str("vehicleId") ?: "",
                kind = o.str("kind")?.takeIf { it in KINDS } ?: "other",
                title = o.str("title"),
                number = o.str("number"),
                expiresOn = o.str("expiresOn"),
                hasPhoto = o.obj("photo") != null,
                issuedOn = o.str("issuedOn"),
                note = o.str("note"),
                pending = o.bool("_pending") == true,
                deleted = o.bool("_deleted") == true,
            )
        }

        // Null or text that is not a JSON array gives an empty list, never an exception.
        fun parseList(raw: String?): List<CarDocument> =
            raw?.let { text -> runCatching { JSONArray(text) }.getOrNull() }
                ?.objects()
                ?.mapNotNull(::parse)
                ?: emptyList()

        fun toJson(list: List<CarDocument>): String =
            JSONArray(list.map { it.toJson() }).toString()

        /** Keeps only the digits of [text], at most [max] of them. */
        fun digitsOnly(text: String, max: Int): String =
            text.mapNotNull { it.digitToIntOrNull()?.let { d -> '0' + d } }
                .take(max).joinToString("")

        /**
         * DD / MM / 4-digit year (2001..2099) to "YYYY-MM-DD", or null when
         * any part is not a number or the date does not exist.
         */
        fun dateOf(day: String, month: String, year: String): String? {
            val d = day.trim().toIntOrNull() ?: return null
            val m = month.trim().toIntOrNull() ?: return null
            val y = year.trim().toIntOrNull() ?: return null
            // Two-digit years such as "24" are rejected, not widened.
            if (y !in 2001..2099) return null
            // LocalDate.of throws for a day or month that does not exist, such as 31 / 4 or month
            // 13, and runCatching turns that into null.
            return runCatching { LocalDate.of(y, m, d).toString() }.getOrNull()
        }

        /** A missing date sorts last. */
        fun sorted(list: List<CarDocument>): List<CarDocument> =
            list.sortedBy { it.expiresOn ?: "9999" }

        /** The expired or due-soon document with the fewest days left. */
        fun mostUrgent(list: List<CarDocument>, today: LocalDate): CarDocument? =
            list
                .filter { it.state(today) == DocState.EXPIRED || it.state(today) == DocState.DUE_SOON }
                .minByOrNull { it.daysLeft(today)!! }
    }
}
