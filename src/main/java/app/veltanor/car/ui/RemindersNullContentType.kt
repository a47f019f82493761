/*
 * Returns null as the content type of every item passed in.
 */
package app.veltanor.car.ui

object RemindersNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
