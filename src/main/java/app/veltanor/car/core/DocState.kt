package app.veltanor.car.core

/** Document expiry state. */
enum class DocState { EXPIRED, DUE_SOON, VALID, NO_EXPIRY }
