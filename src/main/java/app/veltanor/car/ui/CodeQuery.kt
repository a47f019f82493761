package app.veltanor.car.ui

import app.veltanor.car.core.LookupResult

/** A looked-up code: the typed input, its kind and ECU, and the lookup result. */
class CodeQuery(val input: String, val kind: String?, val ecu: String?, val result: LookupResult)
