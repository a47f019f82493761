/*
 * Pairs head-unit events with the car events shown; NONE is a shared empty report.
 */
package app.veltanor.car.data

import app.veltanor.car.core.CarEvent
import app.veltanor.car.core.HeadUnitEvent

class SignalReport(val events: List<HeadUnitEvent>, val shown: List<CarEvent>) {
    companion object {
        val NONE = SignalReport(emptyList(), emptyList())
    }
}
