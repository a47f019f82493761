/*
 * Possible states of one scan row, set by ScanReport.build.
 */
package app.veltanor.car.core

enum class ScanState { OK, ATTENTION, NEEDS_CONSENT, LOCKED, NOT_REPORTED }
