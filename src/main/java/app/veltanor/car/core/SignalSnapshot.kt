/*
 * Holds one timestamped read of vehicle signals, where any raw value may be null. Fuel and charge
 * percentages and range in km are recomputed from the raw values on each access, not stored.
 */
package app.veltanor.car.core

/**
 * One read of all vehicle signals. Derived values (percentages, km) are computed from it.
 */
data class SignalSnapshot(
    val readAtMs: Long,
    val emulator: Boolean,

    val identity: VehicleIdentity? = null,
    val access: Map<SignalGroup, SignalAccess> = emptyMap(),

    val fuelMl: Double? = null,
    val fuelCapacityMl: Double? = null,
    /** Low-fuel flag as reported by the vehicle. */
    val fuelLowFlag: Boolean? = null,

    val batteryWh: Double? = null,
    val batteryCapacityWh: Double? = null,
    val rangeM: Double? = null,
    val odometerKm: Double? = null,

    val oilLevel: Int? = null,
    val tirePressuresKpa: Map<Int, Double> = emptyMap(),
    val tireMinimumKpa: Map<Int, Double> = emptyMap(),

    val faults: List<StoredFault> = emptyList(),
) {
    fun access(group: SignalGroup): SignalAccess = access[group] ?: SignalAccess.NOT_REPORTED

    val fuelPercent: Double? get() = percent(fuelMl, fuelCapacityMl)
    val socPercent: Double? get() = percent(batteryWh, batteryCapacityWh)
    val rangeKm: Double? get() = rangeM?.let { round1(it / 1000.0) }

    /**
     * Yields null for a missing value or capacity, or a capacity of zero or less; otherwise the
     * ratio is clamped to 0..100 and rounded, so 45000 of 60000 ml gives 75.0.
     */
    private fun percent(value: Double?, capacity: Double?): Double? {
        if (value == null || capacity == null || capacity <= 0.0) return null
        return round1((value / capacity * 100.0).coerceIn(0.0, 100.0))
    }

    companion object {
        /**
         * Rounds to one decimal, halves up: 12345 m becomes 12.345, then 123.45 rounds to 123,
         * giving 12.3.
         */
        fun round1(v: Double): Double = Math.round(v * 10) / 10.0
    }
}
