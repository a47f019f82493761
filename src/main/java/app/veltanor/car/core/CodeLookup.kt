package app.veltanor.car.core

object CodeLookup {

    /**
     * Normalize a raw input code: trim whitespace, uppercase, strip spaces and hyphens, and split the
     * suffix. `recognized` is true iff the whole string matches the DTC pattern.
     */
    fun normalize(input: String): NormalizedCode {
        // Spaces and hyphens are removed, so " p-0420 " becomes "P0420" before matching.
        val normalized = input.trim().uppercase().replace(" ", "").replace("-", "")
        val m = DTC.matchEntire(normalized)
        return if (m != null) {
            // The pattern guarantees one letter plus four hex digits, so the first five characters
            // are the base code.
            val base = normalized.substring(0, 5)
            // The pattern allows only 5 or 7 characters, so length 7 means the two-digit suffix is
            // present.
            val sfx = if (normalized.length == 7) normalized.substring(5) else null
            NormalizedCode(normalized, base, sfx, true)
        } else {
            // An unrecognized input is kept whole as its own base code, so catalog lookup still
            // tries it.
            NormalizedCode(normalized, normalized, null, false)
        }
    }

    /**
     * A confirmed obvious fix: letter `O` typed for digit `0` after the first character
     * (validated against the real pattern, never guessed). Returns null if none.
     */
    fun suggest(normalized: String): Suggestion? {
        // Valid codes need no fix, and a single character has nothing after its first letter.
        if (DTC.matches(normalized) || normalized.length < 2) return null
        if (!normalized.substring(1).contains('O')) return null
        // The first character is kept, so "P0O20" becomes "P0020".
        val fixed = normalized[0] + normalized.substring(1).replace('O', '0')
        return if (DTC.matches(fixed)) Suggestion(fixed, "o_zero_confusion") else null
    }

    /** Specificity rank: variant(3) > model(2) > make(1) > generic(0). */
    private fun rank(d: CodeDefinition): Int = when {
        // Variant is checked first, so a definition with a variant scope ranks 3 whatever else it
        // sets.
        d.scopeVariantId != null -> 3
        d.scopeModelId != null -> 2
        d.scopeMakeId != null -> 1
        else -> 0
    }

    private fun result(
        n: NormalizedCode, suggestion: Suggestion?, status: String, need: String? = null,
        explanation: Explanation? = null,
    ): LookupResult = LookupResult(status, n.normalized, n.baseCode, n.suffix, need, suggestion, explanation, true)

    /**
     * Look a code up in the reference catalog and pick the most specific definition that fits:
     *
     *   1. No definition for this code (and kind, when given)                  -> `no_reference`
     *   2. None scoped to the vehicle's make/model/variant                     -> `no_reference`
     *      (need `variant` when the vehicle has no variant set)
     *   3. None for the vehicle's powertrain                                   -> `not_applicable`
     *   4. Several fit at the top specificity and carry different kinds        -> `ambiguous`/`kind`
     *   5. Several fit at the top specificity, differing ECUs and no ecu given -> `ambiguous`/`ecu`
     *      (no definition for the given ECU nor an unscoped one               -> `no_reference`)
     *   6. Otherwise: most-specific wins (exact code first, then newest version) -> `matched`
     */
    fun lookup(
        catalog: Catalog?,
        input: String,
        kind: String?,
        vehicle: VehicleContext,
        ecu: String?,
        /** UI language tag for the presented text. */
        locale: String,
    ): LookupResult {
        val n = normalize(input)
        val sugg = suggest(n.normalized)

        // Definitions for the full code or its base code, optionally limited to one kind.
        val found = catalog?.codeDefinitions?.filter { d ->
            d.code.trim().uppercase() in setOf(n.normalized, n.baseCode) &&
                (kind == null || d.kind == kind)
        } ?: emptyList()
        // Catalog codes are only trimmed and uppercased, not stripped of spaces or hyphens.
        if (found.isEmpty()) return result(n, sugg, "no_reference")

        // Keep definitions whose make/model/variant scope fits the vehicle (unscoped ones always fit).
        var candidates = found.filter { d ->
            (d.scopeMakeId == null || d.scopeMakeId == vehicle.makeId) &&
                (d.scopeModelId == null || d.scopeModelId == vehicle.modelId) &&
                (d.scopeVariantId == null || d.scopeVariantId == vehicle.variantId)
        }
        // A null vehicle variant rejects every variant-scoped definition, so setting one may let
        // them fit.
        if (candidates.isEmpty()) return result(n, sugg, "no_reference", if (vehicle.variantId == null) "variant" else null)

        // With no powertrain on the vehicle, no definition is dropped here.
        vehicle.powertrain?.let { pt ->
            candidates = candidates.filter { d -> d.scopePowertrains?.contains(pt) ?: true }
            if (candidates.isEmpty()) return result(n, sugg, "not_applicable")
        }

        // Candidates are non-empty here, so maxOf cannot throw.
        val maxRank = candidates.maxOf { rank(it) }
        val top = candidates.filter { rank(it) == maxRank }

        // A differing kind takes precedence over a differing ECU.
        if (top.size > 1 && top.map { it.kind }.distinct().size > 1) {
            return result(n, sugg, "ambiguous", need = "kind")
        }
        if (top.size > 1 && top.map { it.scopeEcu }.distinct().size > 1) {
            if (ecu.isNullOrBlank()) return result(n, sugg, "ambiguous", need = "ecu")
            val matched = top.filter { it.scopeEcu.equals(ecu.trim(), ignoreCase = true) }
            // Unscoped definitions are used only when none match the given ECU.
            val pool = matched.ifEmpty { top.filter { it.scopeEcu == null } }
            if (pool.isEmpty()) return result(n, sugg, "no_reference")
            val pick = pool.sortedWith(compareByDescending<CodeDefinition> { it.code.trim().uppercase() == n.normalized }.thenByDescending { it.version }).first()
            val tier = when (maxRank) { 3 -> "variant"; 2 -> "model"; 1 -> "make"; else -> "standard" }
            return result(n, sugg, "matched", explanation = Explanation.fromDefinition(pick, locale, tier))
        }

        // Most-specific wins: an exact-code entry beats a base-code fallback; tie-break newest version.
        val pick = top.sortedWith(compareByDescending<CodeDefinition> { it.code.trim().uppercase() == n.normalized }.thenByDescending { it.version }).first()
        val tier = when (maxRank) { 3 -> "variant"; 2 -> "model"; 1 -> "make"; else -> "standard" }
        return result(n, sugg, "matched", explanation = Explanation.fromDefinition(pick, locale, tier))
    }

    /** A DTC: P/C/B/U + 4 hex, optionally followed by 2 more hex digits. */
    private val DTC = Regex("^[PCBU][0-9A-F]{4}([0-9A-F]{2})?$")
}
