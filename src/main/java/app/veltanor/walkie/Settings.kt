package app.veltanor.walkie

/**
 * The walkie's settings: the name shown to others, which links are used,
 * the room code, and the texts of the notification. Without a code the room
 * stays open.
 */
class Settings(
    val name: String,
    val code: String?,
    val bluetooth: Boolean = true, // use the Bluetooth link
    val wifi: Boolean = true, // use the Wi-Fi group
    val relay: String? = null, // the relay server, if any
    val ticket: String? = null, // the access ticket for the relay
    val notice: String = "VeltaNor", // the notification's text
    val noticeStop: String = "Stop", // its Stop button
)
