/*
 * Wraps a base record order and breaks its ties by createdAt descending.
 */
package app.veltanor.car.data

import app.veltanor.car.core.ServiceRecord

class RecordCreatedThenDescending<T>(private val base: Comparator<T>) : Comparator<T> where T : ServiceRecord {
    override fun compare(a: T, b: T): Int {
        val primary = base.compare(a, b)
        if (primary != 0) return primary
        // Arguments are swapped for descending order, and a missing createdAt sorts last.
        return compareValues(b.createdAt ?: "", a.createdAt ?: "")
    }
}
