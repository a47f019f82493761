/*
 * Holds log entries together with a non-null cursor value.
 */
package app.veltanor.car.data

import app.veltanor.car.core.LogEntry

class LogCache(val entries: List<LogEntry>, val cursor: Long)
