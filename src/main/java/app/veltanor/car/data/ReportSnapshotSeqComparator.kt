/*
 * Orders car events by ascending seq within a report snapshot.
 */
package app.veltanor.car.data

import app.veltanor.car.core.CarEvent

class ReportSnapshotSeqComparator<T> : Comparator<T> where T : CarEvent {
    override fun compare(a: T, b: T) = compareValues(a.seq, b.seq)
}
