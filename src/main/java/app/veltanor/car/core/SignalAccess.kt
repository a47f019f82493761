package app.veltanor.car.core

/** What the platform will say about a group. */
enum class SignalAccess {
    /**
     * Only GRANTED lets the planner touch fault codes; other values leave them unchanged.
     */
    GRANTED,
    NEEDS_DRIVER_CONSENT,
    NEEDS_MANUFACTURER,
    NOT_REPORTED,
}
