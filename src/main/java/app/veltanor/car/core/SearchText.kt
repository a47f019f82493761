package app.veltanor.car.core

import java.util.Locale

/**
 * Shared search normalization for the car app. It folds away, in order:
 *
 *   1. case,
 *   2. the common Arabic letter variants (`أ إ آ ٱ`→`ا`, `ى`→`ي`, `ة`→`ه`, `ؤ`→`و`, `ئ`→`ي`),
 *   3. Arabic-Indic digits (`٠`–`٩`) → ASCII,
 *   4. Arabic tashkeel / harakat (fatha, damma, kasra, sukun, …),
 *   5. tatweel/kashida (`ـ`),
 *   6. separators (space, `-`, `_`, `.`) and directional marks (RLM, LRM).
 *
 * Search runs over folded copies only; displayed and stored values are never rewritten.
 */
object SearchText {

    fun normalize(s: String): String = buildString(s.length) {
        // Locale.ROOT keeps lowercasing independent of the device locale, such as Turkish dotted
        // I.
        for (ch in s.lowercase(Locale.ROOT)) {
            when (val c = ch.code) {
                0x0623, 0x0625, 0x0622, 0x0671 -> append('\u0627') // أ إ آ ٱ → ا
                0x0649 -> append('\u064A') // ى → ي
                0x0629 -> append('\u0647') // ة → ه
                0x0624 -> append('\u0648') // ؤ → و
                0x0626 -> append('\u064A') // ئ → ي
                0x0640 -> {} // tatweel
                in 0x064B..0x0652 -> {} // tashkeel
                in 0x0660..0x0669 -> append((c - 0x0660 + 0x30).toChar()) // ٠–٩ → 0–9
                // Dropping separators makes "Land-Cruiser" and "land cruiser" both fold to
                // "landcruiser".
                0x0020, '-'.code, '_'.code, '.'.code, 0x200F, 0x200E -> {} // separators and RTL/LTR marks
                else -> append(ch)
            }
        }
    }

    /**
     * Case-insensitive substring match over normalized text; an empty query matches everything.
     */
    fun matches(query: String, vararg haystack: String?): Boolean {
        val q = normalize(query)
        // A query of only separators, marks or tashkeel folds to empty and matches everything.
        if (q.isEmpty()) return true
        return haystack.any { it != null && normalize(it).contains(q) }
    }

    /**
     * A model query also sees the make: its names and aliases alone, and each of them followed by
     * each model name or alias (e.g. `Toyota corolla`).
     */
    fun modelMatches(
        query: String,
        catalog: Catalog,
        model: CarModel,
    ): Boolean {
        // When make is null, only the model's own names and aliases are searched.
        val make = catalog.make(model.makeId)
        return matches(
            query,
            *(model.names.values + model.aliases +
                (make?.names?.values ?: emptyList<String>()) + (make?.aliases ?: emptyList<String>()) +
                (make?.names?.values ?: emptyList<String>()).flatMap { m -> (model.names.values + model.aliases).map { "$m $it" } } +
                (make?.aliases ?: emptyList<String>()).flatMap { m -> (model.names.values + model.aliases).map { "$m $it" } })
                .toTypedArray(),
        )
    }

    fun makeMatches(
        query: String,
        make: Make,
    ): Boolean {
        return matches(query, *(make.names.values + make.aliases).toTypedArray())
    }
}
