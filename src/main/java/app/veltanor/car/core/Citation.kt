/*
 * Groups one citation's details, each of them nullable, with a flag that says whether it was
 * simulated.
 */
package app.veltanor.car.core

data class Citation(
    val type: String?,
    val id: String?,
    val attachmentId: String?,
    val label: String?,
    val at: String?,
    val amount: Double?,
    val currency: String?,
    val origin: String?,
    val simulated: Boolean,
)
