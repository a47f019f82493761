package app.veltanor.car.core

object VehicleNaming {

    fun describe(catalog: Catalog?, v: Vehicle, lang: String): VehicleName =
        resolved(catalog, v, lang)
            ?: matched(catalog, v, lang)
            ?: unknown(v)

    /** The followed variant is in the catalog: name it. */
    private fun resolved(c: Catalog?, v: Vehicle, lang: String): VehicleName? {
        val va = c?.variant(v.variantId) ?: return null
        val mo = c.model(va.modelId)
        val ma = c.make(mo?.makeId)
        val text = listOfNotNull(
            ma?.names?.pick(lang)?.text,
            mo?.names?.pick(lang)?.text,
            va.trim.pick(lang)?.text,
        ).joinToString(" ")
        return VehicleName(text, false, false)
    }

    /**
     * The followed variant is not in the catalog: name it from its saved
     * snapshot, or by its id when there is nothing to say.
     */
    private fun matched(c: Catalog?, v: Vehicle, lang: String): VehicleName? {
        val variantId = v.variantId ?: return null
        val text = v.variantSnapshot?.let { s ->
            listOfNotNull(
                s.make.pick(lang)?.text,
                s.model.pick(lang)?.text,
                s.trim.pick(lang)?.text,
            ).joinToString(" ")
        }
        return VehicleName(
            text = text?.takeUnless { it.isBlank() } ?: Bidi.ltr(variantId),
            archived = c != null,
            unknownVariant = false,
        )
    }

    /** No variant is followed: use what the user typed, or nothing when it is blank. */
    private fun unknown(v: Vehicle): VehicleName {
        val known = v.unknownVariant?.let { u ->
            listOfNotNull(u.makeText, u.modelText, u.year?.toString())
                .filter { it.isNotBlank() }
                .joinToString(" ")
                .takeIf { it.isNotBlank() }
        }
        return VehicleName(known, archived = false, unknownVariant = true)
    }

    fun makeAndModel(catalog: Catalog?, v: Vehicle, lang: String): String {
        catalog?.variant(v.variantId)?.let { va ->
            val mo = catalog.model(va.modelId)
            val ma = catalog.make(mo?.makeId)
            return listOfNotNull(ma?.names?.pick(lang)?.text, mo?.names?.pick(lang)?.text)
                .joinToString(" ")
        }
        if (v.variantId != null) {
            val s = v.variantSnapshot ?: return ""
            return listOfNotNull(s.make.pick(lang)?.text, s.model.pick(lang)?.text)
                .joinToString(" ")
        }
        return listOfNotNull(v.unknownVariant?.makeText, v.unknownVariant?.modelText)
            .filter { it.isNotBlank() }.joinToString(" ")
    }
}
