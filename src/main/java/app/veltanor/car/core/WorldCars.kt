package app.veltanor.car.core

import java.io.ByteArrayInputStream
import java.util.zip.GZIPInputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Merges a gzipped worldwide tier of makes, models and variants into a catalogue.
 */
object WorldCars {
    /** Market code given to every variant this tier adds. */
    const val MARKET = "WW"

    /** Languages every added variant gets a trim name in. */
    private val LANGS = listOf("ar", "en", "ckb", "fr", "es")

    /** A leading "Generation" followed by a number, swapped for the translated word. */
    private val GENERATION = Regex("^Generation(?= \\d)")

    /**
     * Builds a display name from a series label and an engine code such as "1.6 T":
     * the displacement gets a litre unit and T/D are spelled out.
     */
    fun trim(label: String, engine: String, lang: String): String {
        val spec = if (engine.isNotEmpty()) {
            val words = engine.split(" ")
            val expand = when (lang) {
                "ar" -> mapOf("T" to "\u062a\u064a\u0631\u0628\u0648", "D" to "\u062f\u064a\u0632\u0644")
                "ckb" -> mapOf("T" to "\u062a\u06ce\u0631\u0628\u06c6", "D" to "\u062f\u06cc\u0632\u06b5")
                "es" -> mapOf("T" to "turbo", "D" to "diésel")
                else -> mapOf("T" to "turbo", "D" to "diesel")
            }
            val liter = when (lang) {
                "ar" -> "\u0644\u062a\u0631"
                "ckb" -> "\u0644\u06cc\u062a\u0631"
                else -> "L"
            }
            (listOf(words[0], liter) + words.drop(1).map { expand[it] ?: it }).joinToString(" ")
        } else {
            ""
        }
        val prefix = when (lang) {
            "fr" -> "Génération"
            "es" -> "Generación"
            "ckb" -> "\u0646\u06d5\u0648\u06d5\u06cc"
            else -> null
        }
        val gen = if (prefix != null) GENERATION.replaceFirst(label, prefix) else label
        // For example, label "Generation 3" with engine "2.0 D" in "fr" gives "Génération 3 · 2.0
        // L diesel".
        return listOf(gen, spec).filter { it.isNotEmpty() }.joinToString(" · ")
            .ifEmpty {
                when (lang) {
                    "ar" -> "\u0643\u0644 \u0627\u0644\u0646\u0633\u062e"
                    "es" -> "Todas las versiones"
                    "ckb" -> "\u0647\u06d5\u0645\u0648\u0648 \u0648\u06d5\u0634\u0627\u0646\u06d5\u06a9\u0627\u0646"
                    "fr" -> "Toutes les versions"
                    else -> "All versions"
                }
            }
    }

    /**
     * null = refuse the whole tier (unknown format or any read failure). Never partial.
     */
    fun addTo(base: Catalog, gz: ByteArray): Catalog? {
        // Any exception, such as bad gzip, a missing key or an out-of-range row index, ends in
        // null, so the base is never half merged.
        return runCatching {
            val trimCache = HashMap<String, Map<String, String>>()
            val text = GZIPInputStream(ByteArrayInputStream(gz)).use { it.readBytes().toString(Charsets.UTF_8) }
            val doc = JSONObject(text)
            // A "format" other than 1, or a missing one (read as 0), returns null from addTo
            // itself, not just from runCatching.
            if (doc.optInt("format") != 1) return null

            fun rows(key: String): List<JSONArray> =
                doc.getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONArray(it) } }

            // Arabic falls back to the English name when the row has none.
            fun names(english: String, arabic: String): Map<String, String> =
                mapOf("ar" to arabic.ifEmpty { english }, "en" to english)

            val makeRows = rows("makes")

            // Base makes restated by a row are taken out here and come back in row order.
            val baseMakes = base.makes.associateBy { it.id }.toMutableMap()
            val makes = makeRows.map { m ->
                val ex = baseMakes.remove(m.getString(0))
                val aliases = m.getJSONArray(3).strings()
                val near = m.optInt(4) == 1
                if (ex == null) {
                    Make(m.getString(0), names(m.getString(1), m.getString(2)), aliases, near)
                } else {
                    // Aliases keep the base order first, with duplicates dropped. The row's flag
                    // always replaces the base one.
                    ex.copy(aliases = (ex.aliases + aliases).distinct(), near = near)
                }
            }

            val modelRows = rows("models")

            val baseModels = base.models.associateBy { it.id }.toMutableMap()
            val models = modelRows.map { m ->
                val ex = baseModels.remove(m.getString(0))
                val aliases = m.getJSONArray(4).strings()
                val body = m.getString(5).ifEmpty { null }
                if (ex == null) {
                    CarModel(
                        id = m.getString(0),
                        makeId = makeRows[m.getInt(1)].getString(0),
                        family = mapOf(),
                        names = names(m.getString(2), m.getString(3)),
                        aliases = aliases,
                        description = mapOf(),
                        imageAssetId = null,
                        bodyStyle = body,
                    )
                } else {
                    // The tier's body style only fills a gap and never overrides the base value.
                    ex.copy(aliases = (ex.aliases + aliases).distinct(), bodyStyle = ex.bodyStyle ?: body)
                }
            }

            val taken = base.variants.mapTo(HashSet()) { it.id }
            // Every added variant gets one "unverified" entry for each base capability key, all
            // sharing this single list.
            val inert: List<Capability> = base.capabilityKeys
                .map { Capability(it, "unverified", mapOf(), null, null, null) }

            val variantRows = rows("variants")
            val extra = variantRows.mapNotNull { r ->
                if (r.getString(0) in taken) return@mapNotNull null
                val en = r.getString(5)
                val ar = r.getString(6).ifEmpty { en }
                val gen = r.getString(7)
                // Keyed by every input trim() sees, so rows sharing labels and engine share names.
                val key = "$en|$ar|$gen"
                val names = trimCache.getOrPut(key) {
                    // The Arabic name is built from the Arabic label. The other languages use the
                    // English one.
                    LANGS.associateWith { lang -> trim(if (lang == "ar") ar else en, gen, lang) }
                }
                Variant(
                    r.getString(0),
                    modelRows[r.getInt(1)].getString(0),
                    r.getInt(2),
                    r.getInt(3),
                    names,
                    r.getString(4),
                    MARKET,
                    null,
                    null,
                    inert,
                    emptyList(),
                    null,
                )
            }

            base.copy(
                makes = baseMakes.values + makes,
                models = baseModels.values + models,
                variants = base.variants + extra,
            )
        }.getOrNull()
    }
}
