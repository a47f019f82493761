package app.veltanor.car.data

/** The current sign-in. */
class Session(
    val token: String,
    val userId: String?,
    val isGuest: Boolean,
    val email: String?,
    val name: String?,
    val deviceNew: Boolean = false,
)
