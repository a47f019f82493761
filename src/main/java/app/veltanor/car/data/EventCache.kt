/*
 * Holds car events together with a non-null cursor and optional provider state.
 */
package app.veltanor.car.data

import app.veltanor.car.core.CarEvent
import app.veltanor.car.core.ProviderState

class EventCache(val events: List<CarEvent>, val cursor: Long, val provider: ProviderState?)
