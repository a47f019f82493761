/*
 * Orders service records by performedOn descending, with undated records placed after dated ones.
 */
package app.veltanor.car.data

import app.veltanor.car.core.ServiceRecord

class RecordPerformedOnDescending<T> : Comparator<T> where T : ServiceRecord {
    override fun compare(a: T, b: T): Int {
        val ak = a.performedOn ?: ""
        val bk = b.performedOn ?: ""
        return compareValues(bk, ak)
    }
}
