/*
 * Searches catalog models by free text. Rows are built lazily on the first search, and each holds
 * a model's normalized names plus one pipe-joined haystack of make, model and family names. search
 * keeps the rows where every query token occurs in the haystack, or where the whole query lies
 * inside one of the model's own names, and then ranks them.
 */
package app.veltanor.car.core

/**
 * Поиск моделей по каталогу.
 */
class CarIndex(catalog: Catalog) {

    private class Row(
        val model: CarModel,
        val own: List<String>,
        val all: String,
        val near: Int,
    )

    private val rows: List<Row> by lazy {
        val makeInfo = catalog.makes.associate { m ->
            val names = (m.names.values + m.aliases).joinToString("|") { SearchText.normalize(it) }
            // A near make adds 0 to a row's rank and any other make adds 1; a model whose makeId
            // has no entry here also gets 1.
            m.id to (names to if (m.near) 0 else 1)
        }
        catalog.models.map { m ->
            val names = (m.names.values + m.aliases).map { SearchText.normalize(it) }
            val family = m.family.values.joinToString("|") { SearchText.normalize(it) }
            val (makeNames, near) = makeInfo[m.makeId] ?: ("" to 1)
            Row(m, names, (makeNames + "|" + names.joinToString("|") + "|" + family), near)
        }
    }

    fun search(query: String, limit: Int): List<CarModel> {
        val tokens = query.split(Regex("\\s+"))
            .map { SearchText.normalize(it) }.filter { it.isNotEmpty() }
        if (tokens.isEmpty()) return emptyList()
        val whole = SearchText.normalize(query)
        val lastPrefix = tokens.last()

        return rows.asSequence()
            .filter { r ->
                tokens.all { it in r.all } || r.own.any { whole in it }
            }
            .map { r ->
                // exact name match ranks first, then prefix match, then the rest
                val bucket = when {
                    whole in r.own || lastPrefix in r.own -> 0
                    r.own.any { it.startsWith(whole) || it.startsWith(lastPrefix) } -> 2
                    else -> 4
                }
                // Buckets are 0, 2 and 4, so the 0-or-1 make penalty never crosses a bucket: an
                // exact match under a non-near make (1) still beats a prefix match under a near
                // make (2). Ties keep catalog order because sortedBy is stable.
                r to bucket + r.near
            }
            .sortedBy { it.second }
            .take(limit)
            .map { it.first.model }
            .toList()
    }
}
