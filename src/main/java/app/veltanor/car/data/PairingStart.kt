package app.veltanor.car.data

/** A pairing code the device has started, with its secret, link, and optional expiry. */
class PairingStart(
    val id: String,
    val code: String,
    val secret: String,
    val url: String,
    val expiresAt: String?,
)
