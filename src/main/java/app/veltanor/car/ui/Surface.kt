/*
 * The four surfaces that ScreenGate.surface chooses between, in its priority order.
 */
package app.veltanor.car.ui

enum class Surface { RESTRICTED_ONLY, SETUP, TAB, OVERLAY }
