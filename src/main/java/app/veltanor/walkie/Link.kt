/*
 * Declares a frame transport that is started with a callback for heard frames, fed through send,
 * then stopped.
 */
package app.veltanor.walkie

interface Link {
    enum class Kind { BLUETOOTH, WIFI, INTERNET }

    fun start(room: Room, session: Long, heard: (ByteArray, Int, Kind, Int?) -> Unit)

    /** Send one frame. */
    fun send(frame: ByteArray)

    fun stop()

    val kind: Kind

    val peers: Int

    val state: String
}
