package app.veltanor.car.core

/**
 * One driving entry: its kind, amount, commission and whether it is owed.
 */
class WorkLine(
    val id: String,
    val kind: String,
    val amount: Double,
    val commission: Double,
    val owed: Boolean,
) {
    /** Fares, tips and bonuses count as income. */
    val income: Boolean get() = kind == "fare" || kind == "tip" || kind == "bonus"
}
