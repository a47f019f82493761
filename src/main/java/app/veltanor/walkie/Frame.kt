package app.veltanor.walkie

import java.nio.ByteBuffer
import java.security.SecureRandom

// Wire format shared by every link: 'O', 'W', version, type, hops, channel,
// session, number, then the body.
class Frame(
    val type: Int, val hops: Int, val channel: Int,
    val session: Long, val number: Int, val body: ByteArray,
) {
    companion object {
        const val VERSION = 1
        const val HELLO = 1
        const val AUDIO = 2
        const val OVER = 3
        const val BYE = 4
        const val HOPS = 3    // highest hop count accepted
        const val MAX = 600   // largest frame, header included
        /**
         * The header is 2 magic bytes, version, type and hops (5 in all), plus channel 4, session
         * 8 and number 4, which makes 21.
         */
        const val HEAD = 21   // header size

        // null unless the first length bytes hold a well-formed frame
        fun parse(b: ByteArray, length: Int = b.size): Frame? {
            if (length < HEAD || length > MAX) return null
            if (b[0] != 'O'.code.toByte() || b[1] != 'W'.code.toByte() || b[2] != VERSION.toByte()) return null
            // The view stops at length, so any bytes past it are ignored.
            val buf = ByteBuffer.wrap(b, 3, length - 3)
            // Bytes are signed, so values 0x80 and above become negative and fail the range check.
            val type = buf.get().toInt()
            val hops = buf.get().toInt()
            if (type !in HELLO..BYE || hops !in 0..HOPS) return null
            val channel = buf.int
            val session = buf.long
            val number = buf.int
            // The body may be empty when length equals HEAD.
            val body = ByteArray(length - HEAD)
            buf.get(body)
            return Frame(type, hops, channel, session, number, body)
        }

        // random non-zero session id
        fun newSession(): Long {
            val r = SecureRandom()
            var s = 0L
            while (s == 0L) s = r.nextLong()
            return s
        }
    }

    /**
     * parse rejects more than MAX, so a body over 579 bytes yields a frame no peer accepts.
     */
    fun bytes(): ByteArray = ByteBuffer.allocate(HEAD + body.size)
        .put('O'.code.toByte()).put('W'.code.toByte())
        .put(VERSION.toByte()).put(type.toByte()).put(hops.toByte())
        .putInt(channel).putLong(session).putInt(number).put(body)
        .array()

    // the same frame with another hop count
    fun with(hops: Int) = Frame(type, hops, channel, session, number, body)
}
