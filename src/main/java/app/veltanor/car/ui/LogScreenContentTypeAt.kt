/*
 * Turns a list index into the content type of the log entry at that index.
 */
package app.veltanor.car.ui

internal class LogScreenContentTypeAt(
    private val contentType: (app.veltanor.car.core.LogEntry) -> Any?,
    private val items: List<app.veltanor.car.core.LogEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
