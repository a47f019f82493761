package app.veltanor.walkie

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/** The rules every link rests on: the frame, the room's key and seal, the radio's dedupe and hops, the jitter's order. */
class WireTest {
    private val room = Room.of("abcd-efgh")!!
    private fun f(type: Int = Frame.AUDIO, hops: Int = 3, session: Long = 42L, number: Int = 1, body: ByteArray = ByteArray(4) { it.toByte() },
                  channel: Int = room.channel) = Frame(type, hops, channel, session, number, body)

    @Test fun framesRoundTripAndMalformedOnesAreRefused() {
        val wire = f(session = -2L, number = 7, channel = 0x80000001.toInt()).bytes()
        assertEquals(Frame.HEAD + 4, wire.size)
        // Bytes past the given length are ignored.
        val back = Frame.parse(wire + byteArrayOf(9, 9), wire.size)!!
        assertEquals(listOf(Frame.AUDIO, 3, 0x80000001.toInt(), -2L, 7), listOf(back.type, back.hops, back.channel, back.session, back.number))
        assertArrayEquals(byteArrayOf(0, 1, 2, 3), back.body)
        assertEquals(0, Frame.parse(f(body = ByteArray(0)).bytes())!!.body.size)
        fun broken(at: Int, v: Int) = wire.copyOf().also { it[at] = v.toByte() }
        for (bad in listOf(wire.copyOf(Frame.HEAD - 1), f(body = ByteArray(Frame.MAX - Frame.HEAD + 1)).bytes(),
                broken(0, 'X'.code), broken(2, 2), broken(3, 0), broken(3, 5), broken(4, 4), broken(4, -1)))
            assertNull(Frame.parse(bad))
    }

    @Test fun theCodeMakesTheKeyAndTheSealBindsTheHeader() {
        // The code is cleaned, so the same room is reached however it is typed; a short one is no room.
        assertEquals("ABCDEFGH", room.code)
        assertEquals(room.channel, Room.of(" AbCd EfGh")!!.channel)
        assertNull(Room.of("ABCDEFGI"))
        assertTrue(Room.newCode().let { c -> c.length == 8 && c.all { it in Room.ALPHABET } })
        // The key derivation is standard PBKDF2-HMAC-SHA256.
        val jce = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec("ABCDEFGH".toCharArray(), "veltanor-walkie-1".toByteArray(), 40_000, 256)).encoded
        assertArrayEquals(jce, Room.pbkdf2("ABCDEFGH".toByteArray(), "veltanor-walkie-1".toByteArray(), 40_000))

        val plain = f()
        val sealed = Frame.parse(room.seal(plain).bytes())!!
        assertEquals(plain.body.size + 16, sealed.body.size)
        assertArrayEquals(plain.body, room.unseal(sealed)!!.body)
        // Hops are not sealed, so relays may lower them.
        assertNotNull(room.unseal(sealed.with(1)))
        // A changed body, number or type fails, as does another key on the same channel or another channel.
        val other = Room.of("JKMN2345")!!
        for (bad in listOf(Frame(sealed.type, 3, sealed.channel, sealed.session, sealed.number, sealed.body.copyOf().also { it[0] = (it[0] + 1).toByte() }),
                Frame(sealed.type, 3, sealed.channel, sealed.session, 2, sealed.body),
                Frame(Frame.OVER, 3, sealed.channel, sealed.session, sealed.number, sealed.body),
                other.seal(plain), Frame.parse(other.seal(f(channel = other.channel)).bytes())!!))
            assertNull(room.unseal(bad))
        // Open rooms share one channel and travel in the clear.
        val open = Room.open()
        assertEquals(open.channel, Room.open().channel)
        assertFalse(open.channel == room.channel)
        assertArrayEquals(plain.body, open.seal(f(channel = open.channel)).body)
    }

    private class Fake(override val kind: Link.Kind) : Link {
        val sent = mutableListOf<Frame>()
        lateinit var heard: (ByteArray, Int, Link.Kind, Int?) -> Unit
        override fun start(room: Room, session: Long, heard: (ByteArray, Int, Link.Kind, Int?) -> Unit) { this.heard = heard }
        override fun send(frame: ByteArray) { sent += Frame.parse(frame)!! }
        override fun stop() {}
        override val peers = 0
        override val state = "on"
        fun hear(fr: Frame, near: Int? = null) = fr.bytes().let { heard(it, it.size, kind, near) }
    }

    @Test fun theRadioPlaysEachFrameOnceAndRelaysAirFramesOneHopLess() {
        val ble = Fake(Link.Kind.BLUETOOTH); val wifi = Fake(Link.Kind.WIFI); val net = Fake(Link.Kind.INTERNET)
        val played = mutableListOf<Pair<Int, Link.Kind>>()
        var clock = 10_000L
        val radio = Radio(room, "Me", listOf(ble, wifi, net), now = { clock }, play = { _, n, pcm, via -> assertEquals(320, pcm.size); played += n to via })
        radio.start()
        assertEquals(listOf(Frame.HELLO), net.sent.map { it.type })
        listOf(ble, wifi, net).forEach { it.sent.clear() }
        val voice = Voice.Encoder().block(ShortArray(320))
        fun audio(n: Int, hops: Int = 3, session: Long = 7L) = room.seal(f(number = n, hops = hops, session = session, body = voice))

        wifi.hear(audio(1))
        ble.hear(audio(1))                        // the same frame over another link
        ble.hear(audio(2, hops = 0))              // no hops left: played, not relayed
        net.hear(audio(3), near = 110)            // from the relay: played, never relayed
        net.hear(audio(4, session = radio.session)) // our own, looped back
        wifi.hear(Room.of("JKMN2345")!!.seal(f(channel = Room.of("JKMN2345")!!.channel, session = 8L, body = voice)))
        assertEquals(listOf(1 to Link.Kind.WIFI, 2 to Link.Kind.BLUETOOTH, 3 to Link.Kind.INTERNET), played)
        for (air in listOf(ble, wifi)) assertEquals(listOf(1 to 2), air.sent.map { it.number to it.hops })
        assertTrue(net.sent.isEmpty())
        // The roster: a hello is noted even when repeated, so its copy from the relay adds the link and the distance.
        val hello = room.seal(f(Frame.HELLO, session = 7L, number = 5, body = "Bea\u0007".toByteArray()))
        wifi.hear(hello); net.hear(hello, near = 110)
        val bea = radio.peers().single()
        assertEquals(listOf("Bea", 110, setOf(Link.Kind.WIFI, Link.Kind.INTERNET)), listOf(bea.name, bea.metres, bea.kinds))

        // One talker: Bea holds the floor until muted or silent for HOLD; letting go sends OVER.
        assertTrue(bea.talking)
        assertFalse(radio.press())
        radio.mute(7L, true)
        assertTrue(radio.press())
        radio.release()
        radio.mute(7L, false)
        clock += Radio.HOLD
        assertNull(radio.someoneTalks())
        assertEquals(Frame.OVER, net.sent.last().type)
        // Unheard for GONE, the peer leaves the roster.
        clock += Radio.GONE + 1
        radio.tick()
        assertTrue(radio.peers().isEmpty())
    }

    @Test fun theJitterPlaysInOrderFillsGapsAndDrainsAtTheEnd() {
        fun pcm(n: Int) = ShortArray(320) { n.toShort() }
        fun Jitter.next() = take()?.get(0)?.toInt()
        val j = Jitter(2)
        j.put(5, pcm(5))
        assertNull(j.next())                      // waits for two frames
        j.put(4, pcm(4))
        assertEquals(listOf(4, 5, null), List(3) { j.next() })
        j.put(3, pcm(3))                          // older than what was played
        assertEquals(0, j.size)
        j.put(8, pcm(8)); j.put(6, pcm(6))
        assertEquals(listOf(6, 0, 8), List(3) { j.next() }) // 7 is lost: silence
        j.put(30, pcm(30))
        assertEquals(listOf(0, 30), List(2) { j.next() })   // a wide gap jumps ahead
        // A talker who let go drains below the depth, and the next burst buffers afresh.
        val k = Jitter(4)
        k.put(1, pcm(1)); k.end()
        assertEquals(listOf(1, null), List(2) { k.next() })
        k.put(9, pcm(9))
        assertNull(k.next())
    }
}
