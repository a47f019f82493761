/*
 * Holds car events with a cursor that may be null and optional provider state.
 */
package app.veltanor.car.data

import app.veltanor.car.core.CarEvent
import app.veltanor.car.core.ProviderState

class EventsPage(val events: List<CarEvent>, val cursor: Long?, val provider: ProviderState?)
