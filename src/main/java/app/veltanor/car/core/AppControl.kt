package app.veltanor.car.core

import org.json.JSONObject

/**
 * Remote switches for the app: buttons turned off, the order of buttons, and the minimum version
 * with the store link to update to it.
 */
data class AppControl(
    val off: Set<String> = emptySet(),
    val order: List<String> = emptyList(),
    /** The minimum app version; older versions must update. */
    val minCar: String? = null,
    /** The store link for the update. */
    val storeCar: String? = null,
) {
    /** Whether the button with this key is turned off. */
    fun isOff(key: String?): Boolean = key != null && key in off

    /**
     * A tool whose key is null is never off.
     */
    fun isOff(tool: ScreenTool): Boolean = isOff(tool.key)

    /** The minimum version when this version is older than it, otherwise null. */
    fun mustUpdateTo(version: String): String? = minCar?.takeIf { Versions.older(Versions.own(version), it) }

    /**
     * Drops the buttons that are off and puts those named in `order` into that order, within the
     * slots they already take; the others stay where they are.
     */
    fun <T> arrange(items: List<T>, key: (T) -> String?): List<T> {
        val visible = items.filter { !isOff(key(it)) }
        // Without an order, only the buttons that are off are removed.
        if (order.isEmpty()) return visible
        val taken = visible.withIndex()
            .filter { key(it.value)?.let(order::contains) == true }
            .sortedWith(compareBy({ order.indexOf(key(it.value)) }, { it.index }))
            .map { it.value }
            .iterator()
        // The iterator holds exactly one item per slot matched by the same test, so next() never
        // runs out. For example, with visible [a, b, c, d] and order [c, a], the result is [c, b,
        // a, d].
        return visible.map { if (key(it)?.let(order::contains) == true) taken.next() else it }
    }

    companion object {
        val NONE = AppControl()

        /**
         * Malformed JSON gives NONE instead of throwing.
         */
        fun parse(raw: String?): AppControl =
            raw?.let { runCatching { parse(JSONObject(it)) }.getOrNull() } ?: NONE

        fun parse(json: JSONObject?): AppControl {
            if (json == null) return NONE
            // Entries that are not strings and empty strings are dropped. In order, duplicates are
            // then removed so each key has one rank.
            fun names(key: String): List<String> =
                arr(json, key)?.let { a ->
                    (0 until a.length()).mapNotNull { a.opt(it) as? String }
                }.orEmpty().filter(String::isNotEmpty)
            // A minimum that is not a valid version string is ignored, so no update is demanded.
            val min = obj(json, "min")?.let { str(it, "car") }?.takeIf { Versions.isVersion(it) }
            // Only an https link of at most 300 characters without whitespace or control characters is kept.
            val store = obj(json, "store")?.let { str(it, "car") }?.takeIf {
                it.startsWith("https://") && it.length <= 300 && it.none { c -> c.isWhitespace() || c.isISOControl() }
            }
            return AppControl(
                off = names("off").toSet(),
                order = names("order").distinct(),
                minCar = min,
                storeCar = store,
            )
        }

        /** The "app" object of a guide body, or an empty one. */
        fun ofGuide(body: String): JSONObject = obj(JSONObject(body), "app") ?: JSONObject()

        /** A link without its https:// prefix and trailing slashes. */
        fun shownAddress(link: String): String = link.removePrefix("https://").trimEnd('/')
    }
}
