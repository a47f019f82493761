/*
 * Turns a list index into the key of the log entry at that index.
 */
package app.veltanor.car.ui

internal class LogScreenKeyAt(
    private val key: (app.veltanor.car.core.LogEntry) -> Any,
    private val items: List<app.veltanor.car.core.LogEntry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
