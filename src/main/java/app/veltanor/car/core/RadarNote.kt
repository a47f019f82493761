package app.veltanor.car.core

/**
 * Why the radar shows what it shows, as decided by [Radar.note].
 */
enum class RadarNote { NEEDS, WAIT, OFF, HIDDEN, OTHERS, EMPTY }
