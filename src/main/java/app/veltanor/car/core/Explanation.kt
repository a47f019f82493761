/*
 * Explanation holds a preview of one fault-code definition in a single chosen language. It is
 * built from a CodeDefinition by fromDefinition, or read back from JSON by parse. toJson writes
 * the same keys that parse reads, so a preview can be written out and read back. The three source
 * fields are flat in the class but nested under one "source" object in JSON. The two lists are
 * never null and default to empty.
 */
package app.veltanor.car.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * Một preview giải thích mã lỗi.
 */
data class Explanation(
    val definitionId: String?,
    val definitionVersion: Int?,
    val code: String?,
    val kind: String?,
    val urgency: String?,
    val simulated: Boolean,
    val matchLevel: String?,
    val locale: String?,
    val translationStatus: String?,
    val title: String?,
    val meaning: String?,
    val proves: String?,
    val causes: List<String>,
    val manual: String?,
    val technician: String?,
    val originalText: String?,
    val originalLocale: String?,
    val sourceTitle: String?,
    val sourceVersion: String?,
    val sourceUrl: String?,
    val reviewedAt: String?,
    val steps: List<String> = emptyList(),
) {
    /**
     * simulated and the two lists are non-null, so they go through plain put. The three source
     * fields are grouped into a nested "source" object with the keys title, version and url, which
     * is the shape parse expects.
     */
    fun toJson(): JSONObject = JSONObject()
        .putNullable("definitionId", definitionId)
        .putNullable("definitionVersion", definitionVersion)
        .putNullable("code", code)
        .putNullable("kind", kind)
        .putNullable("urgency", urgency)
        .put("simulated", simulated)
        .putNullable("matchLevel", matchLevel)
        .putNullable("locale", locale)
        .putNullable("translationStatus", translationStatus)
        .putNullable("title", title)
        .putNullable("meaning", meaning)
        .putNullable("proves", proves)
        .put("causes", JSONArray(causes))
        .putNullable("manual", manual)
        .putNullable("technician", technician)
        .put("steps", JSONArray(steps))
        .putNullable("originalText", originalText)
        .putNullable("originalLocale", originalLocale)
        .put("source", JSONObject()
            .putNullable("title", sourceTitle)
            .putNullable("version", sourceVersion)
            .putNullable("url", sourceUrl))
        .putNullable("reviewedAt", reviewedAt)

    companion object {
        /** Parse preview (cùng shape với toJson). */
        fun parse(o: JSONObject?): Explanation? {
            // A null input gives a null result rather than an Explanation with every field empty,
            // so callers can tell when no preview exists.
            if (o == null) return null
            // When "source" is absent, src is null and the safe calls below leave sourceTitle,
            // sourceVersion and sourceUrl null.
            val src = o.obj("source")
            // Missing keys map to false for simulated and to empty lists for causes and steps,
            // which keeps the non-nullable fields filled.
            return Explanation(
                definitionId = o.str("definitionId"),
                definitionVersion = o.int("definitionVersion"),
                code = o.str("code"),
                kind = o.str("kind"),
                urgency = o.str("urgency"),
                simulated = o.bool("simulated") ?: false,
                matchLevel = o.str("matchLevel"),
                locale = o.str("locale"),
                translationStatus = o.str("translationStatus"),
                title = o.str("title"),
                meaning = o.str("meaning"),
                proves = o.str("proves"),
                causes = o.arr("causes")?.strings() ?: emptyList(),
                manual = o.str("manual"),
                technician = o.str("technician"),
                originalText = o.str("originalText"),
                originalLocale = o.str("originalLocale"),
                sourceTitle = src?.str("title"),
                sourceVersion = src?.str("version"),
                sourceUrl = src?.str("url"),
                reviewedAt = o.str("reviewedAt"),
                steps = o.arr("steps")?.strings() ?: emptyList(),
            )
        }

        /**
         * Dựng preview từ `CodeDefinition` cho [locale].
         * Locale có sẵn thì `translationStatus` lấy từ bản dịch (mặc định `"draft"`).
         * Locale thiếu thì fallback sang ngôn ngữ gốc → `en` → bản bất kỳ; khi đó
         * `translationStatus` luôn là `"fallback"` và `locale` báo đúng ngôn ngữ đang dùng.
         */
        fun fromDefinition(d: CodeDefinition, locale: String, matchLevel: String?): Explanation {
            // The search order is the requested locale, then originalLocale, then "en", then the
            // first entry of d.text. For example, a request for "vi" with originalLocale "de" and
            // texts for only "en" and "fr" picks "en". entry is null only when d.text is empty.
            val entry: Pair<String, DefText>? = d.text[locale]?.let { locale to it }
                ?: (d.originalLocale?.let { ol -> d.text[ol]?.let { ol to it } })
                ?: d.text["en"]?.let { "en" to it }
                ?: d.text.entries.firstOrNull()?.let { it.key to it.value }
            // When d.text is empty, the reported locale is still originalLocale or "en", even
            // though no text exists for it.
            val usedLocale = entry?.first ?: d.originalLocale ?: "en"
            val t = entry?.second
            // The status tests the requested locale itself, not the chosen entry. A direct hit
            // uses that translation's own status, or "draft" when the status is null. Every other
            // case, including an empty d.text, reports "fallback".
            val translationStatus = if (d.text[locale] != null) t?.translationStatus ?: "draft" else "fallback"
            // matchLevel passes through unchanged. When t is null, every text field is null and
            // both lists are empty.
            return Explanation(
                definitionId = d.id, definitionVersion = d.version, code = d.code, kind = d.kind,
                urgency = d.urgency, simulated = d.simulated, matchLevel = matchLevel,
                locale = usedLocale, translationStatus = translationStatus,
                title = t?.title, meaning = t?.meaning, proves = t?.proves, causes = t?.causes ?: emptyList(),
                manual = t?.manual, technician = t?.technician,
                originalText = d.originalText, originalLocale = d.originalLocale,
                sourceTitle = d.sourceTitle, sourceVersion = d.sourceVersion, sourceUrl = d.sourceUrl,
                reviewedAt = d.reviewedAt, steps = t?.steps ?: emptyList(),
            )
        }
    }
}
