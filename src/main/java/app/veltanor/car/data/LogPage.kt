/*
 * Holds log entries together with a cursor that may be null.
 */
package app.veltanor.car.data

import app.veltanor.car.core.LogEntry

class LogPage(val entries: List<LogEntry>, val cursor: Long?)
