package app.veltanor.car.core

/** Identity a vehicle is described by: its make, model and year, each optional. */
data class VehicleIdentity(val make: String?, val model: String?, val year: Int?) {
    /** What the user recognises as their car, e.g. "Audi Q5 2012". */
    val text: String get() = listOfNotNull(make, model, year?.toString()).joinToString(" ")
}
