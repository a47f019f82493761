package app.veltanor.car.core

/** Inbox row. */
data class InboxItem(val id: Long, val type: String, val locale: String, val title: String,
    val body: String, val createdAt: String?)
