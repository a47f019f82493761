package app.veltanor.car.ui

/** Top-level tabs. */
enum class Tab { HOME, MAINTENANCE, LOG, CENTERS, CODE, ASSISTANT, CAPABILITIES, THEMES, SETTINGS }
