/*
 * Bundles a lookup's outcome with its codes; offline is false unless given.
 */
package app.veltanor.car.core

data class LookupResult(
    val result: String,
    val normalizedCode: String,
    val baseCode: String,
    val suffix: String?,
    val needsField: String?,
    val suggestion: Suggestion?,
    val explanation: Explanation?,
    val offline: Boolean = false,
)
