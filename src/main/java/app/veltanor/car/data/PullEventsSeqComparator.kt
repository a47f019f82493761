/*
 * Orders car events by ascending seq, for pulled event batches.
 */
package app.veltanor.car.data

import app.veltanor.car.core.CarEvent

class PullEventsSeqComparator<T> : Comparator<T> where T : CarEvent {
    override fun compare(a: T, b: T) = compareValues(a.seq, b.seq)
}
