/*
 * Orders log entries newest first by occurredAt, falling back to createdAt, then to an empty key.
 */
package app.veltanor.car.data

import app.veltanor.car.core.LogEntry

class LogEntryOccurredDescending<T> : Comparator<T> where T : LogEntry {
    override fun compare(a: T, b: T): Int {
        // An entry missing both keys gets the smallest string, so it sorts last.
        val ak = a.occurredAt ?: a.createdAt ?: ""
        val bk = b.occurredAt ?: b.createdAt ?: ""
        return compareValues(bk, ak)
    }
}
