package app.veltanor.walkie

import java.io.DataInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Link through a relay server over HTTP: one long GET stream carries the
 * incoming frames, outgoing frames are batched into POSTs. Only the derived
 * channel id is sent, never the room code.
 */
open class RelayClient(
    private val relay: String, private val ticket: String,
    private val room: Room, private val session: Long,
    private val place: () -> Pair<Double, Double>?,
) : Link {
    /**
     * Set only while the incoming stream is open; talk() posts nothing while it is false.
     */
    @Volatile private var live = false
    @Volatile override var peers = 0
        protected set
    @Volatile protected var on = false
        private set
    @Volatile private var refused = false
    @Volatile private var stream: HttpURLConnection? = null
    /**
     * Checked in order and the first match wins, so "off" hides everything else and "refused"
     * outranks a missing location.
     */
    override val state: String
        get() = when {
            !on -> "off"
            refused -> "refused"
            place() == null -> "no_location"
            peers > 0 -> "on"
            live -> "searching"
            else -> "no_internet"
        }
    /**
     * Holds at most 120 frames; send() evicts the oldest instead of blocking when the relay
     * stalls.
     */
    private val out = LinkedBlockingQueue<ByteArray>(120)

    override fun start(room: Room, session: Long, heard: (raw: ByteArray, length: Int, kind: Link.Kind, metres: Int?) -> Unit) {
        if (on) return
        on = true
        Thread({ listen(heard) }, "walkie-net-in").start()
        Thread({ talk() }, "walkie-net-out").start()
    }

    override fun stop() {
        on = false
        // Disconnect the stream to break out of the blocking read.
        Thread { Thread.sleep(400); stream?.disconnect() }.start()
    }

    override val kind = Link.Kind.INTERNET

    override fun send(frame: ByteArray) {
        if (!on) return
        // offer fails only when the queue is full, and each poll frees a slot, so the loop ends
        // once the new frame fits.
        while (!out.offer(frame)) out.poll() // full: drop the oldest
    }

    /**
     * Every request carries the ticket, the channel and session in hex, and the position when
     * known; Locale.ROOT keeps a dot as the decimal mark, e.g. "52.52000,13.40500".
     */
    private fun call(path: String, method: String): HttpURLConnection {
        val url = URL(relay.trimEnd('/') + "/walkie/" + path)
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8000
            setRequestProperty("Authorization", "Bearer $ticket")
            setRequestProperty("X-Walkie-Channel", Integer.toHexString(room.channel))
            setRequestProperty("X-Walkie-Session", java.lang.Long.toHexString(session))
            place()?.let { (lat, lon) ->
                setRequestProperty("X-Walkie-At", String.format(Locale.ROOT, "%.5f,%.5f", lat, lon))
            }
        }
    }

    /**
     * Keeps the incoming stream open, reconnecting with growing waits after
     * it breaks.
     */
    private fun listen(heard: (ByteArray, Int, Link.Kind, Int?) -> Unit) {
        var wait = 1000L
        while (on) {
            var reopen = true
            if (place() == null) {
                Thread.sleep(1000) // no position: nothing to say where we are
                continue
            }
            try {
                val c = call("stream", "GET")
                // A stream silent for 25 s throws and is reopened.
                c.readTimeout = 25000
                stream = c
                // A 429 leaves refused false; either way the next try comes after 20 s, without
                // the growing wait.
                if (c.responseCode in 400..499) {
                    // Any client error but 429 (rate limited) means the
                    // ticket is refused.
                    refused = c.responseCode != 429
                    c.disconnect()
                    Thread.sleep(20_000) // staying out of the way
                    reopen = false
                } else {
                    refused = false
                    DataInputStream(c.inputStream.buffered(4096)).use { din ->
                        live = true
                        // A working connection resets the backoff.
                        wait = 1000
                        while (on) {
                            // Each record is an unsigned 16-bit length and one byte. A length of 0
                            // carries no payload and the byte is the peer count; otherwise 0xFF
                            // means no hop count, and any other value is multiplied by ten, e.g. 3
                            // gives 30.
                            val len = din.readUnsignedShort()
                            val extra = din.readUnsignedByte()
                            when {
                                len == 0 -> peers = extra
                                // Leaving the loop closes the stream through use, and the outer
                                // loop reconnects.
                                len > Frame.MAX -> break // the stream is out of step
                                else -> {
                                    val frame = ByteArray(len)
                                    din.readFully(frame)
                                    heard(frame, len, kind, if (extra != 0xFF) extra * 10 else null)
                                }
                            }
                        }
                    }
                }
            } catch (_: IOException) {
                // Fall through to the spaced redial.
            } finally {
                // However the stream ended, these drop so state and talk() see the loss.
                live = false
                peers = 0
                (stream)?.disconnect()
            }
            if (reopen && on) {
                Thread.sleep(wait)
                // Waits run 1, 2, 4, 8 s, then stay at 15 s.
                wait = (wait * 2).coerceAtMost(15_000)
            }
        }
    }

    private fun talk() {
        var lastPost = 0L
        while (on || out.isNotEmpty()) {
            val first = try {
                out.poll(1, TimeUnit.SECONDS)
            } catch (_: InterruptedException) {
                break
            }
            val now = System.currentTimeMillis()
            // While on, an empty poll still makes a post once 5 s have passed, with an empty body
            // but the current headers.
            if (first == null && (!on || now - lastPost < 5000)) {
                if (!on) break
                continue
            }
            // The frame just taken is dropped, and lastPost is reset so empty posts wait another 5
            // s.
            if (place() == null || !live) { // no place or stream, no call
                lastPost = now
                continue
            }
            // Up to 12 queued frames go out in one post.
            val batch = mutableListOf<ByteArray>()
            if (first != null) batch += first
            // When byte 3 of the first frame is 2, a 160 ms pause lets following frames join this
            // post.
            if (first != null && first[3].toInt() == Frame.AUDIO) Thread.sleep(160) // let following frames queue up
            while (batch.size < 12) batch += out.poll() ?: break
            try {
                val c = call("send", "POST")
                c.readTimeout = 8000
                c.doOutput = true
                // Each frame gets a big-endian 16-bit length prefix, e.g. a 300-byte frame starts
                // 0x01 0x2C.
                val body = batch.flatMap { f ->
                    listOf((f.size shr 8).toByte(), f.size.toByte()).plus(f.toList())
                }.toByteArray()
                c.setFixedLengthStreamingMode(body.size)
                c.setRequestProperty("Content-Type", "application/octet-stream")
                c.outputStream.use { it.write(body) }
                // Reading the status and the body completes the exchange; the body is discarded.
                c.responseCode
                c.inputStream.use { it.readBytes() }
            } catch (_: IOException) {
                // Dropped; losses are allowed.
            }
            // Set even after a failed post, so failures also count toward the 5 s gap.
            lastPost = now
        }
    }
}
