/*
 * Thin top-level pass-through to Walkie.near that needs no view model and returns its nullable
 * result unchanged.
 */
package app.veltanor.car.ui

import app.veltanor.walkie.Near
import app.veltanor.walkie.Walkie

suspend fun findNear(say: Boolean, car: String): Near? = Walkie.near(say, car)
