package app.veltanor.car.core

import java.util.UUID

/** Ids the client picks for new log entries. */
object LogIds {
    fun random(): String = UUID.randomUUID().toString()

    /** Always the same id for the same event, so an event maps to one log entry. */
    fun forEvent(eventId: String): String = UUID.nameUUIDFromBytes("event:$eventId".toByteArray()).toString()
}
