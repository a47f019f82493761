/*
 * Turns a catalog JSON string into an immutable reference model of markets, makes, models,
 * variants, code definitions and themes, then answers lookups over it. Parsing runs once through
 * the companion parse, which hands each array element to a small builder. Elements whose required
 * keys are absent are dropped instead of failing the whole load. Lookup maps by id and by parent
 * id are built lazily on first use from the constructed lists. Theme selection for a vehicle
 * combines each theme's screen flag with the variant's allow-list.
 */
package app.veltanor.car.core

import org.json.JSONException
import org.json.JSONObject

/**
 * 目录参考数据：市场、品牌、车型、变体、代码定义与主题。
 */
data class Catalog(
    val revision: Int,
    val schemaVersion: Int,
    val capabilityKeys: List<String>,
    val markets: List<Market>,
    val makes: List<Make>,
    val models: List<CarModel>,
    val variants: List<Variant>,
    val codeDefinitions: List<CodeDefinition>,
    val themes: List<ThemeSpec>,
) {
    companion object {
        /** 解析目录 JSON；缺少必填字段的条目会被跳过。 */
        @Throws(JSONException::class)
        fun parse(raw: String): Catalog {
            val o = JSONObject(raw)
            // Only revision is read with getInt, so a missing or non-numeric revision throws
            // JSONException. Other top-level arrays fall back to an empty list, and schemaVersion
            // falls back to 1.
            return Catalog(
                revision = o.getInt("revision"),
                schemaVersion = o.int("schemaVersion") ?: 1,
                capabilityKeys = o.arr("capabilityKeys")?.strings() ?: emptyList(),
                markets = o.arr("markets")?.objects()
                    ?.mapNotNull { m -> m.str("code")?.let { Market(it, m.l10n("names")) } } ?: emptyList(),
                makes = o.arr("makes")?.objects()?.mapNotNull { m ->
                    val id = m.str("id") ?: return@mapNotNull null
                    Make(id, m.l10n("names"), m.arr("aliases")?.strings() ?: emptyList())
                } ?: emptyList(),
                models = o.arr("models")?.objects()?.mapNotNull { m ->
                    val id = m.str("id") ?: return@mapNotNull null
                    // A model without makeId is dropped just like one without id, so every kept
                    // model has a make id to be grouped under.
                    CarModel(
                        id = id, makeId = m.str("makeId") ?: return@mapNotNull null,
                        family = m.l10n("family"), names = m.l10n("names"),
                        aliases = m.arr("aliases")?.strings() ?: emptyList(),
                        description = m.l10n("description"),
                        imageAssetId = m.str("imageAssetId"), bodyStyle = m.str("bodyStyle"),
                    )
                } ?: emptyList(),
                variants = o.arr("variants")?.objects()?.mapNotNull { v -> parseVariant(v) } ?: emptyList(),
                codeDefinitions = o.arr("codeDefinitions")?.objects()?.mapNotNull { d -> parseDefinition(d) }
                    ?: emptyList(),
                themes = o.arr("themes")?.objects()?.mapNotNull { t -> parseTheme(t) } ?: emptyList(),
            )
        }

        /**
         * Returns null when id or modelId is missing. Capability and screen-access entries without
         * key or type are dropped one by one, and a missing status becomes "unverified". themeIds
         * stays null when absent.
         */
        private fun parseVariant(v: JSONObject): Variant? {
            val info = v.obj("infotainment")
            return Variant(
                id = v.str("id") ?: return null,
                modelId = v.str("modelId") ?: return null,
                yearFrom = v.int("yearFrom"),
                yearTo = v.int("yearTo"),
                trim = v.l10n("trim"), powertrain = v.str("powertrain"),
                market = v.str("market"),
                infotainmentSystem = info?.str("system"), infotainmentVersion = info?.str("version"),
                capabilities = v.arr("capabilities")?.objects()?.mapNotNull { c ->
                    val src = c.obj("source")
                    // Title and url come from the nested source object; when it is absent, both
                    // stay null.
                    Capability(
                        key = c.str("key") ?: return@mapNotNull null,
                        status = c.str("status") ?: "unverified",
                        reason = c.l10n("reason"), verifiedAt = c.str("verifiedAt"),
                        sourceTitle = src?.str("title"), sourceUrl = src?.str("url"),
                    )
                } ?: emptyList(),
                screenAccess = v.arr("screenAccess")?.objects()?.mapNotNull { s ->
                    ScreenAccess(
                        type = s.str("type") ?: return@mapNotNull null,
                        status = s.str("status") ?: "unverified",
                        note = s.l10n("note"), verifiedAt = s.str("verifiedAt"),
                    )
                } ?: emptyList(),
                themeIds = v.arr("themeIds")?.strings(),
            )
        }

        private fun parseDefinition(d: JSONObject): CodeDefinition? {
            val scope = d.obj("scope")
            val src = d.obj("source")
            val textObj = d.obj("text")
            // 按语言区域键收集各语言的释义文本
            val text = buildMap {
                // Each key of the text object is taken as a locale. A key for which obj returns
                // null is skipped, so the map may hold fewer locales than the JSON lists.
                textObj?.keys()?.forEach { loc ->
                    val t = textObj.obj(loc) ?: return@forEach
                    put(loc, DefText(
                        title = t.str("title"), meaning = t.str("meaning"),
                        proves = t.str("proves"),
                        causes = t.arr("causes")?.strings() ?: emptyList(),
                        manual = t.str("manual"), technician = t.str("technician"),
                        translationStatus = t.str("translationStatus"),
                        steps = t.arr("steps")?.strings() ?: emptyList(),
                    ))
                }
            }
            // The text map is built before the required id, code and kind are checked, so a
            // definition missing any of them is still parsed and then discarded. version defaults
            // to 1 and simulated to false.
            return CodeDefinition(
                id = d.str("id") ?: return null,
                code = d.str("code") ?: return null,
                kind = d.str("kind") ?: return null,
                scopeMakeId = scope?.str("makeId"), scopeModelId = scope?.str("modelId"),
                scopeVariantId = scope?.str("variantId"),
                scopePowertrains = scope?.arr("powertrains")?.strings(),
                scopeEcu = scope?.str("ecu"), version = d.int("version") ?: 1,
                reviewedAt = d.str("reviewedAt"), urgency = d.str("urgency"),
                simulated = d.bool("simulated") ?: false,
                originalText = d.str("originalText"), originalLocale = d.str("originalLocale"),
                sourceTitle = src?.str("title"), sourceVersion = src?.str("version"),
                sourceUrl = src?.str("url"), text = text,
                services = d.arr("services")?.strings() ?: emptyList(),
            )
        }

        /**
         * Both palettes are required: if ThemeColors.parse yields null for light or dark, the
         * whole theme is dropped.
         */
        internal fun parseTheme(t: JSONObject): ThemeSpec? {
            val id = t.str("id") ?: return null
            return ThemeSpec(
                id = id, isDefault = t.bool("isDefault") ?: false,
                names = t.l10n("names"),
                light = ThemeColors.parse(t.obj("light")) ?: return null,
                dark = ThemeColors.parse(t.obj("dark")) ?: return null,
                highContrast = t.bool("highContrast") ?: false,
                backgroundAssetId = t.str("backgroundAssetId"),
                cardOrder = t.arr("cardOrder")?.strings() ?: emptyList(),
                appliesTo = t.arr("appliesTo")?.strings(),
                tapSoundAssetId = t.obj("sounds")?.str("tap"),
                style = ThemeStyle.of(t.str("shape"), t.str("pattern"), t.str("motion")),
            )
        }
    }

    /**
     * associateBy keeps the last entry for a repeated id, so when two makes share an id, make()
     * returns the later one.
     */
    private val makesById by lazy { makes.associateBy { it.id } }
    private val modelsById by lazy { models.associateBy { it.id } }
    private val variantsById by lazy { variants.associateBy { it.id } }
    /**
     * groupBy keeps catalog order inside each group, so modelsOf lists a make's models in the
     * order they appear in the JSON.
     */
    private val modelsByMake by lazy { models.groupBy { it.makeId } }
    private val variantsByModel by lazy { variants.groupBy { it.modelId } }

    /** 预构建的查表索引，首次访问时构建一次。 */
    val index: CarIndex by lazy { CarIndex(this) }

    /**
     * These lookups accept null. Because no stored key is null, a null id yields null, or an empty
     * list for modelsOf and variantsOf.
     */
    fun make(id: String?) = makesById[id]
    fun model(id: String?) = modelsById[id]
    fun variant(id: String?) = variantsById[id]
    fun modelsOf(makeId: String?) = modelsByMake[makeId].orEmpty()
    fun variantsOf(modelId: String?) = variantsByModel[modelId].orEmpty()
    /**
     * Scans the list on each call and returns the first match for a repeated id, unlike make,
     * model and variant, which keep the last.
     */
    fun definition(id: String?) = codeDefinitions.firstOrNull { it.id == id }

    /**
     * Linear scan; the first market with the code wins.
     */
    fun market(code: String?): Market? = markets.firstOrNull { it.code == code }
    /** 默认皮肤。 */
    val defaultTheme: ThemeSpec?
        get() = themes.firstOrNull { it.isDefault }
    /** 这台车屏上可用的换肤：限于车机屏主题，并按变体的 themeIds 过滤（默认主题始终保留）。 */
    fun themesFor(variant: Variant?): List<ThemeSpec> {
        // The screen filter runs first, so a default theme that is not onCarScreen is never
        // returned.
        val screenSafe = themes.filter { it.onCarScreen }
        // A null variant or a variant without themeIds gets every screen theme.
        val allowed = variant?.themeIds ?: return screenSafe
        // An empty allow-list is treated like a missing one and imposes no limit.
        if (allowed.isEmpty()) return screenSafe
        // Example: screen themes A (default), B and C with themeIds ["C"] yield [A, C], kept in
        // catalog order.
        return screenSafe.filter { it.isDefault || it.id in allowed }
    }
}
