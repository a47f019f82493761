package app.veltanor.car.core

import org.json.JSONObject

/** An item of the watch list: what to watch for, its signs and how urgent it is. */
data class WatchFor(
    val id: String,
    val name: String,
    val signs: String,
    val urgency: String,
) {
    companion object {
        /**
         * Keeps the "likely" and "watch" items that are neither info-level nor
         * routine, known ones first, at most five. Unparseable input gives an
         * empty list.
         */
        fun parse(raw: String?): List<WatchFor> {
            if (raw == null) return emptyList()
            val root = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyList()
            return root.arr("items")?.objects().orEmpty()
                .filter { o ->
                    o.str("level") in listOf("likely", "watch") &&
                        o.str("urgency") != "info" &&
                        !o.optBoolean("routine")
                }
                // Known items first.
                .sortedByDescending { it.optBoolean("known") }
                .mapNotNull { o ->
                    val id = o.str("id") ?: return@mapNotNull null
                    val name = o.str("name") ?: return@mapNotNull null
                    WatchFor(
                        id = id,
                        name = name,
                        signs = o.str("signs") ?: "",
                        urgency = o.str("urgency") ?: "check_soon",
                    )
                }
                .take(5)
        }
    }
}
