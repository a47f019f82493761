/*
 * Returns null for every item, whatever argument it receives.
 */
package app.veltanor.car.ui

object AddRecordNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
