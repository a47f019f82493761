package app.veltanor.car.core

/**
 * Picks one of the supported languages: an explicit choice if it is one
 * of ours, otherwise the first system locale we can serve, otherwise English.
 */
object LocaleResolver {
    val SUPPORTED: List<String> = listOf("ar", "en", "ckb", "fr", "es")

    fun resolve(choice: String?, systemTags: List<String>): String {
        // The explicit choice must match exactly, so "EN" falls through to the system tags.
        if (choice != null && choice in SUPPORTED) return choice
        for (tag in systemTags) {
            val language = tag.lowercase()
            // "fr-CA" and "ckb_IQ" give "fr" and "ckb".
            var primary = language.substringBefore('-').substringBefore('_')
            // A bare ku tag is served as Sorani (ckb).
            if (primary == "ku") primary = "ckb"
            if (primary in SUPPORTED) return primary
        }
        // Also reached when systemTags is empty.
        return "en"
    }

    /** Sorani and Arabic render right-to-left. */
    fun isRtl(language: String): Boolean = language == "ar" || language == "ckb"

    /** A BCP-47 tag for number formatting; ar and ckb get Latin digits. */
    fun formattingTag(language: String): String = when (language) {
        "ar" -> "ar-IQ-u-nu-latn"
        "ckb" -> "ckb-IQ-u-nu-latn"
        "fr" -> "fr"
        "es" -> "es"
        else -> "en"
    }
}
