/*
 * Builds an AssistantAnswer from a JSON object, turning each entry of the citations array into a
 * Citation and filling defaults for missing fields.
 */
package app.veltanor.car.core

import org.json.JSONObject

/** One assistant answer: the plain-language text plus the citations it is based on. */
data class AssistantAnswer(
    val intent: String?,
    val locale: String?,
    val answer: String,
    val citations: List<Citation>,
) {
    companion object {
        /**
         * A missing answer becomes an empty string and a missing citations array becomes an empty
         * list.
         */
        fun parse(o: JSONObject) = AssistantAnswer(
            intent = o.str("intent"),
            locale = o.str("locale"),
            answer = o.str("answer").orEmpty(),
            citations = o.arr("citations")?.objects()?.map {
                // A citation without a simulated flag counts as not simulated.
                Citation(it.str("type"), it.str("id"), it.str("attachmentId"), it.str("label"),
                    it.str("at"), it.dbl("amount"), it.str("currency"),
                    it.str("origin"), it.bool("simulated") ?: false)
            } ?: emptyList(),
        )
    }
}
