/*
 * Holds one car model's identifiers, string-keyed name, family and description maps, aliases,
 * image and body style.
 */
package app.veltanor.car.core

data class CarModel(
    val id: String,
    val makeId: String,
    val family: Map<String, String>,
    val names: Map<String, String>,
    val aliases: List<String>,
    val description: Map<String, String>,
    val imageAssetId: String?,
    val bodyStyle: String? = null,
)
