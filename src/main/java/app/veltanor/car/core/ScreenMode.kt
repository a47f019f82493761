package app.veltanor.car.core

/** The car-screen experience: the complete `FULL` mode or the `RESTRICTED` one. */
enum class ScreenMode { FULL, RESTRICTED }
