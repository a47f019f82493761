package app.veltanor.car.core

import org.json.JSONObject

/** One sponsored banner (an entry of `banners[]`). `titles`/`bodies` are localized maps.
 *  [centerId] is the page a `action: "center"` tap routes to — null means no navigation
 *  (display-only). [id] is the banner identifier. [placements] holds the "where it shows"
 *  tags; [parse] does not filter by it. */
data class BannerAd(
    val id: Int,
    val titles: Map<String, String>,
    val bodies: Map<String, String> = emptyMap(),
    val sponsor: String? = null,
    val action: String = "none",
    val centerId: Int? = null,
    val placements: List<String> = emptyList(),
) {
    /**
     * Bad items are dropped singly; parseList keeps the remaining banners.
     */
    companion object {
        /** One item object; returns null if it carries no titles or no id. */
        fun parse(o: JSONObject): BannerAd? {
            // Titles are read first, so a banner without them is dropped before its id is looked
            // at.
            val titles = l10n(o, "titles")
            if (titles.isEmpty()) return null // nothing to render → not a banner
            // A missing id returns null from parse itself. Any action value other than "center" is
            // stored as "none".
            return BannerAd(
                id = o.int("id") ?: return null, // no id, no ad
                titles = titles,
                bodies = l10n(o, "bodies"),
                sponsor = o.str("sponsor")?.takeIf { it.isNotBlank() },
                // "center" is invalid without a centerId → plain display.
                action = if (o.str("action") == "center" && o.int("centerId") != null) "center" else "none",
                centerId = o.int("centerId"),
                placements = o.arr("placements")?.strings() ?: emptyList(),
            )
        }

        /** A whole `banners[]` response: an absent field is just empty. */
        fun parseList(o: JSONObject): List<BannerAd> =
            o.arr("banners")?.objects()?.mapNotNull(BannerAd::parse) ?: emptyList()
    }
}
