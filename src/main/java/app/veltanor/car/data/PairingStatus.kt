package app.veltanor.car.data

/** The state of a polled pairing code, with its session once one exists. */
class PairingStatus(val state: String, val session: Session?)
