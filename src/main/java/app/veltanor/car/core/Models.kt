package app.veltanor.car.core

import org.json.JSONArray
import org.json.JSONObject

/**
 * UI string picked for the user's language, falling back to English and then to any non-blank
 * entry, flagging the fallback.
 */
fun Map<String, String>.pick(locale: String): Localized? {
    get(locale)?.takeIf { it.isNotBlank() }?.let { return Localized(it, locale, false) }
    get("en")?.takeIf { it.isNotBlank() }?.let { return Localized(it, "en", true) }
    // When several entries qualify, map iteration order decides which one is used.
    entries.firstOrNull { it.value.isNotBlank() }?.let {
        return Localized(it.value, it.key, true)
    }
    // Reached only when the map is empty or every value is blank.
    return null
}

// Null-safe JSON readers: a missing, null or unparsable value reads as null.

fun JSONObject.str(key: String): String? = if (has(key) && !isNull(key)) optString(key) else null

/**
 * A value that cannot be read as an int gives null instead of throwing.
 */
fun JSONObject.int(key: String): Int? = if (has(key) && !isNull(key)) runCatching { getInt(key) }.getOrNull() else null

fun JSONObject.long(key: String): Long? = if (has(key) && !isNull(key)) runCatching { getLong(key) }.getOrNull() else null

fun JSONObject.dbl(key: String): Double? = if (has(key) && !isNull(key)) runCatching { getDouble(key) }.getOrNull() else null

fun JSONObject.bool(key: String): Boolean? = if (has(key) && !isNull(key)) runCatching { getBoolean(key) }.getOrNull() else null

fun JSONObject.obj(key: String): JSONObject? = if (has(key) && !isNull(key)) optJSONObject(key) else null

fun JSONObject.arr(key: String): JSONArray? = if (has(key) && !isNull(key)) optJSONArray(key) else null

fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Null elements are dropped; other non-string elements come back in their string form.
 */
fun JSONArray.strings(): List<String> = (0 until length()).mapNotNull { idx -> if (isNull(idx)) null else optString(idx) }

/** A `{languageCode: string}` object as a plain string map. */
fun JSONObject.l10n(key: String): Map<String, String> =
    obj(key)?.let { o -> o.keys().asSequence().mapNotNull { k -> o.str(k)?.let { v -> k to v } }.toMap() }
        ?: emptyMap()

/**
 * org.json drops the key when put gets a null value, so JSONObject.NULL keeps the key present with
 * an explicit null.
 */
fun JSONObject.putNullable(key: String, value: Any?): JSONObject = put(key, value ?: JSONObject.NULL)
