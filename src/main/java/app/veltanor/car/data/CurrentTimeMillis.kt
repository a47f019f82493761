package app.veltanor.car.data

/** Clock source backed by System.currentTimeMillis. */
internal object CurrentTimeMillis : () -> Long {
    /**
     * Wall-clock epoch milliseconds, so it moves backward if the device clock is set back.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
