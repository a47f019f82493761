/*
 * Returns null as the key of every item passed in.
 */
package app.veltanor.car.ui

object RemindersNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
