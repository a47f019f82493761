package app.veltanor.car.ui

// TEMPORARY: not to be committed to main.
