package app.veltanor.car.core

import org.json.JSONObject

/** Saved AI answers, looked up by trouble code and engine. */
class AiPack(private val answers: List<SavedAnswer>) {

    /**
     * Returns null when no saved answer matches. Otherwise a "fix" answer wins over an "explain"
     * one, and within the same intent an approved answer wins.
     */
    fun answerFor(code: String?, powertrain: String?): SavedAnswer? {
        if (code == null) return null
        // Normalized to the base code because parse stores codes the same way, so both sides
        // compare equal.
        val base = CodeLookup.normalize(code).baseCode
        // A null or unrecognized powertrain is looked up as "ice". Saved engines must be "bev",
        // "hybrid" or "ice" to ever match.
        val engine = engineOf(powertrain)
        return answers
            .filter { it.code == base && it.engine == engine }
            .minWithOrNull(
                compareBy<SavedAnswer> { INTENTS.indexOf(it.intent) }
                    .thenByDescending { it.approved },
            )
    }

    companion object {
        val EMPTY = AiPack(emptyList())

        // The accepted intents, in the order they are preferred.
        private val INTENTS = listOf("fix", "explain")

        /** The pack's engine tag for a powertrain. */
        fun engineOf(powertrain: String?): String = when (powertrain) {
            "bev" -> "bev"
            "hev", "phev" -> "hybrid"
            else -> "ice"
        }

        fun parse(raw: String): AiPack {
            val cases = JSONObject(raw).getJSONArray("cases")
            val answers = objects(cases).mapNotNull { case ->
                val code = arr(case, "codes")?.strings()?.singleOrNull()
                when {
                    str(case, "kind") != "question" || code == null -> null
                    // A question tied to a symptom, a warning light or a moment is about one
                    // car rather than the code alone, so it is skipped.
                    !noneIn(case, "symptoms") || !noneIn(case, "lights") || !noneIn(case, "when") ->
                        null

                    else -> {
                        // The engine is stored exactly as written, not passed through engineOf.
                        val engine = str(case, "engine") ?: return@mapNotNull null
                        val intent = str(case, "intent")?.takeIf { it in INTENTS } ?: return@mapNotNull null
                        val text = str(case, "answer")?.trim()?.takeIf { it.isNotEmpty() }
                            ?: return@mapNotNull null
                        SavedAnswer(
                            code = CodeLookup.normalize(code).baseCode,
                            engine = engine,
                            intent = intent,
                            text = text,
                            approved = bool(case, "approved") ?: false,
                        )
                    }
                }
            }
            return AiPack(answers)
        }

        /** True when the key is absent or holds an empty array. */
        private fun noneIn(case: JSONObject, key: String): Boolean =
            (arr(case, key)?.length() ?: 0) == 0
    }
}
