/*
 * Lists the signal groups whose access a snapshot reports, such as FAULT_CODES.
 */
package app.veltanor.car.core

enum class SignalGroup { IDENTITY, ENERGY, ODOMETER, TIRES, ENGINE, FAULT_CODES }
