/*
 * Data record holding an access type, status, string notes and a nullable verifiedAt.
 */
package app.veltanor.car.core

data class ScreenAccess(
    val type: String,
    val status: String,
    val note: Map<String, String>,
    val verifiedAt: String?,
)
