/*
 * Orders car events by ascending seq, for head-unit flush order.
 */
package app.veltanor.car.data

import app.veltanor.car.core.CarEvent

class FlushHeadUnitSeqComparator<T> : Comparator<T> where T : CarEvent {
    override fun compare(a: T, b: T) = compareValues(a.seq, b.seq)
}
