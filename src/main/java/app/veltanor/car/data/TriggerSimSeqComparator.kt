/*
 * Orders car events by ascending seq for trigger simulation.
 */
package app.veltanor.car.data

import app.veltanor.car.core.CarEvent

class TriggerSimSeqComparator<T> : Comparator<T> where T : CarEvent {
    override fun compare(a: T, b: T) = compareValues(a.seq, b.seq)
}
