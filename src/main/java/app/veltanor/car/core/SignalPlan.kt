package app.veltanor.car.core

/** One pass's worth of work: the events to transmit and the new state to commit. */
class SignalPlan(val events: List<HeadUnitEvent>, val state: SignalState)
