package app.veltanor.car.core

import org.json.JSONObject

/**
 * Maintenance reminders together with the odometer and plan info they were computed from.
 *
 * Parsing contract:
 * - A record with no non-null `id` is skipped. Missing `state` defaults to `"upcoming"`.
 * - `data` absent or not an array → no items.
 */
data class Reminders(
    val items: List<Reminder>,
    val odometerKm: Double?,
    val odometerUpdatedAt: String?,
    val needsOdometerUpdate: Boolean,
    val hasPlan: Boolean,
    val planSourceTitle: String?,
    val planDocumentDate: String?,
) {
    companion object {
        /** Parses the reminders JSON; null when [raw] is null or not a JSON object. */
        fun parse(raw: String?): Reminders? {
            if (raw == null) return null
            // Malformed JSON yields null instead of throwing.
            val root = runCatching { JSONObject(raw) }.getOrNull() ?: return null
            val rows = root.arr("data")?.objects().orEmpty()
            // Items keep the order of the data array; urgency ordering happens only in
            // ReminderLogic.sorted.
            val items = rows.mapNotNull { o ->
                // A record without an id is skipped.
                val id = o.str("id") ?: return@mapNotNull null
                // A basis object yields a ReminderBasis even when all its fields are missing; its
                // source supplies only the title and date.
                val basisObj = o.obj("basis")
                val basisSource = basisObj?.obj("source")
                Reminder(
                    id = id,
                    key = o.str("key"),
                    title = o.str("title"),
                    // A missing state renders as upcoming.
                    state = o.str("state") ?: "upcoming",
                    dueKm = o.dbl("dueKm"),
                    dueOn = o.str("dueOn"),
                    remainingKm = o.dbl("remainingKm"),
                    remainingDays = o.int("remainingDays"),
                    basis = basisObj?.let {
                        ReminderBasis(
                            type = it.str("type"),
                            sourceTitle = basisSource?.str("title"),
                            documentDate = basisSource?.str("documentDate"),
                            intervalKm = it.dbl("intervalKm"),
                            intervalMonths = it.int("intervalMonths"),
                            lastPerformedOn = it.str("lastPerformedOn"),
                            lastOdometerKm = it.dbl("lastOdometerKm"),
                        )
                    },
                )
            }

            // hasPlan depends only on the plan object being present; its source title and date may
            // still be null.
            val planObj = root.obj("plan")
            val odo = root.obj("odometer")

            // A missing odometer object leaves km and timestamp null and needsOdometerUpdate
            // false.
            return Reminders(
                items = items,
                odometerKm = odo?.dbl("km"),
                odometerUpdatedAt = odo?.str("updatedAt"),
                needsOdometerUpdate = odo?.bool("needsUpdate") ?: false,
                hasPlan = planObj != null,
                planSourceTitle = planObj?.obj("source")?.str("title"),
                planDocumentDate = planObj?.obj("source")?.str("documentDate"),
            )
        }
    }
}
