package app.veltanor.car.core

/** A text with the locale it is in and whether it is a fallback. */
data class Localized(val text: String, val locale: String, val isFallback: Boolean)
