package app.veltanor.car.core

/**
 * The make/model/variant/powertrain context derived from a stored vehicle. A variant id the
 * catalog knows carries the full context; an unresolved vehicle carries only its variant id.
 * makeId/modelId/powertrain are best-effort name matches.
 */
data class VehicleContext(
    val makeId: String?,
    val modelId: String?,
    val variantId: String?,
    val powertrain: String?,
) {
    companion object {
        val UNKNOWN = VehicleContext(null, null, null, null)

        /** Context straight from a catalog variant id. */
        fun of(catalog: Catalog?, variantId: String?): VehicleContext {
            if (catalog == null) return VehicleContext(null, null, variantId, null)
            // A variant id the catalog doesn't know is kept, without make, model or powertrain.
            val v = catalog.variant(variantId) ?: return VehicleContext(null, null, variantId, null)
            val model = catalog.model(v.modelId)
            return VehicleContext(model?.makeId, model?.id, v.id, v.powertrain)
        }

        /**
         * Context from a stored vehicle. A vehicle whose variant the catalog knows resolves
         * directly; otherwise make and model are matched from the variant snapshot's name texts
         * against the catalog.
         */
        fun of(catalog: Catalog?, vehicle: Vehicle?): VehicleContext {
            if (vehicle == null) return UNKNOWN
            // A known variant takes the catalog path, and the snapshot is ignored.
            if (catalog?.variant(vehicle.variantId) != null) return of(catalog, vehicle.variantId)

            val snap = vehicle.variantSnapshot
            if (vehicle.variantId != null && snap != null) {
                // Takes the first make with any name exactly equal to a non-blank snapshot make
                // text; blank texts are skipped so empty names never match.
                val make = catalog?.makes?.firstOrNull { m ->
                    snap.make.values.any { text -> text.isNotBlank() && m.names.values.contains(text) }
                }
                // Only a model under the matched make is accepted.
                val model = catalog?.models?.firstOrNull { m ->
                    m.makeId == make?.id &&
                        snap.model.values.any { text -> text.isNotBlank() && m.names.values.contains(text) }
                }
                return VehicleContext(make?.id, model?.id, vehicle.variantId, snap.powertrain)
            }
            // With no snapshot or no variant id, only the variant id is kept.
            return VehicleContext(null, null, vehicle.variantId, null)
        }
    }
}
