package app.veltanor.car.core

import org.json.JSONObject

/**
 * One live shift. [pocket] is what the driver keeps: income net of commission,
 * minus expenses and rent. An unpaid debt counts as 0 until it is marked paid.
 */
class RunningShift(
    val id: String,
    val mode: String,
    val app: String?,
    val currency: String,
    val startAt: String,
    val paused: Boolean,
    val rent: Double,
    val target: Double?,
    val lines: List<WorkLine>,
) {
    /**
     * Non-income lines subtract their amount, and rent is taken once per shift, not per line.
     * Example: fare 5000 with commission 500, expense 1000 and rent 2000 gives 1500.
     */
    val pocket: Double
        get() = lines.sumOf { line ->
            if (!line.income) -line.amount
            else if (line.owed) 0.0
            else line.amount - line.commission
        } - rent

    val fares: Int get() = lines.count { it.kind == "fare" }

    /**
     * Up to three fare amounts to offer: amounts repeated in [all] come first,
     * most frequent first, and the defaults fill the rest; the result is sorted.
     */
    fun usual(all: List<WorkLine>): List<Long> {
        // Amounts are truncated to whole numbers before counting, and a fare seen only once is
        // ignored. Example: repeated 4000 and 5000 give [3000, 4000, 5000].
        val counts = all.asSequence()
            .filter { it.kind == "fare" }
            .groupingBy { it.amount.toLong() }
            .eachCount()
            .filter { it.value > 1 }
            .entries
            .sortedByDescending { it.value }
            .map { it.key }
        // Repeated fares lead, the defaults fill up; no duplicates.
        return (counts + DEFAULTS).distinct().take(3).sorted()
    }

    companion object {
        private val DEFAULTS = listOf(3000L, 5000L, 7000L, 10_000L)

        /** One ledger line from [d], or null when kind, id or amount is missing.
         *  A debt counts as owed until it has a paid date. */
        private fun line(id: String?, d: JSONObject): WorkLine? {
            // A line without "c" carries no commission.
            val amount = d.dbl("a") ?: return null
            return WorkLine(
                id = id ?: return null,
                kind = d.str("k") ?: return null,
                amount = amount,
                commission = d.dbl("c") ?: 0.0,
                owed = d.str("p") == "debt" && d.str("paidOn") == null,
            )
        }

        /** Lines from both places they are written: a shift's items and
         *  standalone workitem entries. Keyed by line id, so an id seen twice
         *  counts once (the later one wins), paired with its shift id. */
        fun lines(entries: List<JSONObject>): List<Pair<String, WorkLine>> {
            // Insertion-ordered, so a repeated id replaces the value but keeps the position where
            // it was first seen.
            val byId = LinkedHashMap<String, Pair<String, WorkLine>>()
            entries.forEach { e ->
                val d = e.obj("data") ?: return@forEach
                when (e.str("kind")) {
                    "shift" -> d.arr("items")?.objects()?.forEach { item ->
                        line(item.str("i"), item)?.let { byId[it.id] = (e.str("id") ?: "") to it }
                    }
                    "workitem" -> line(e.str("id"), d)
                        ?.let { byId[it.id] = (d.str("shift") ?: "") to it }
                }
            }
            return byId.values.toList()
        }

        /**
         * The shift running right now (the latest-started shift without an end),
         * or null. [entries] is the local ledger.
         */
        fun of(entries: List<JSONObject>): RunningShift? {
            // startAt is compared as text. An entry without it sorts lowest, and if it is picked
            // the result is null.
            val live = entries
                .filter { it.str("kind") == "shift" && it.obj("data")?.str("endAt") == null }
                .maxByOrNull { it.obj("data")?.str("startAt") ?: "" } ?: return null
            val s = live.obj("data") ?: return null
            // Only lines whose shift id equals this shift's id are kept.
            return RunningShift(
                id = live.str("id") ?: return null,
                mode = s.str("mode") ?: "taxi",
                app = s.str("app"),
                currency = s.str("currency") ?: "IQD",
                startAt = s.str("startAt") ?: return null,
                paused = s.str("pausedAt") != null,
                rent = s.dbl("rent") ?: 0.0,
                target = s.dbl("target"),
                lines = lines(entries).filter { it.first == live.str("id") }.map { it.second },
            )
        }
    }
}
