/*
 * Holds car events, each paired with a string, plus optional provider state.
 */
package app.veltanor.car.data

import app.veltanor.car.core.CarEvent
import app.veltanor.car.core.ProviderState

class HeadUnitAck(val events: List<Pair<String, CarEvent>>, val provider: ProviderState?)
