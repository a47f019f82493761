package app.veltanor.walkie

/**
 * The brain. Owns the links, the roster, and the push-to-talk rules: sealed frames, dedupe, a hang
 * timeout, and the **one-talker** rule.
 *
 * Deliberately thin on audio: playback is handed in as a function, so this class is the same
 * whether the sound comes out of a speaker or a test buffer.
 */
class Radio(
    val room: Room,
    /** The name shown to others. */
    private val name: String,
    private val links: List<Link>,
    /** Seam to the clock. */
    private val now: () -> Long = System::currentTimeMillis,
    /** Hand decoded audio to the speaker, with who it came from. */
    private val play: (session: Long, number: Int, pcm: ShortArray, via: Link.Kind) -> Unit = { _, _, _, _ -> },
    /** Told when a talker stops, so the UI can clear "X is talking". */
    private val over: (session: Long) -> Unit = {},
    /** Told whenever the roster, the floor, or a mute changes. */
    private val changed: () -> Unit = {}
) {
    /** Stable for this running instance. */
    val session: Long = Frame.newSession()

    private val encoder = Voice.Encoder()

    // Dedupe by (session, number). Frames can arrive more than once, over several links and through relays.
    private val seen = LinkedHashSet<String>()

    private val muted = HashSet<Long>()

    private var number = 0

    private val roster = HashMap<Long, Peer>()

    /** When each session last sent voice, for the talking predicate and the floor. */
    private val talkingAt = HashMap<Long, Long>()

    @Volatile var talking = false
        private set

    fun start() {
        // Links start before the first hello so it has somewhere to go.
        for (link in links) link.start(room, session) { bytes, n, kind, near -> heard(bytes, n, kind, near) }
        hello()
    }

    fun stop() {
        // Goodbye goes out before the links stop, or nothing could carry it.
        send(Frame.BYE, ByteArray(0)) // goodbye
        for (link in links) link.stop()
    }

    /** Call periodically: announces us and drops peers unheard for [GONE] ms. */
    fun tick() {
        hello()
        var gone = false
        synchronized(roster) {
            val now = now()
            val it = roster.iterator()
            while (it.hasNext()) {
                if (now - it.next().value.seen > GONE) {
                    it.remove()
                    gone = true
                }
            }
        }
        if (gone) changed()
    }

    private fun hello() {
        val b = name.toByteArray()
        send(Frame.HELLO, if (b.size > 48) b.copyOf(48) else b) // hello, name capped at 48 bytes
    }

    /** Try to take the floor. Returns false if someone is already talking. */
    fun press(): Boolean {
        // Only an unmuted talker blocks you; muted ones never hold the floor.
        if (someoneTalks() != null) return false
        talking = true
        changed()
        return true
    }

    fun release() {
        if (!talking) return
        talking = false
        send(Frame.OVER, ByteArray(0)) // end of voice
        changed()
    }

    /** Feed one microphone window. Ignored unless you are talking. */
    fun voice(pcm: ShortArray) {
        if (!talking) return
        send(Frame.AUDIO, encoder.block(pcm)) // voice
    }

    fun mute(session: Long, on: Boolean) {
        synchronized(roster) {
            if (on) muted.add(session) else muted.remove(session)
            // The muted set also covers sessions not yet on the roster, applied when they are
            // noted.
            roster[session]?.let { roster[session] = it.copy(muted = on) }
        }
        changed()
    }

    /** Who is here: talkers first, then nearest, then by name. */
    fun peers(): List<Peer> {
        val now = now()
        synchronized(roster) {
            return roster.values
                .map { it.copy(talking = now - (talkingAt[it.session] ?: 0) < HOLD) }
                .sortedWith(compareByDescending<Peer> { it.talking }.thenBy { it.metres ?: 9999 }.thenBy { it.name })
        }
    }

    /** The peer talking right now that you have not muted, else null. */
    fun someoneTalks(): Peer? =
        peers().firstOrNull { it.talking && !it.muted }

    @Synchronized
    private fun send(type: Int, body: ByteArray) {
        // @Synchronized keeps the number unique and rising per session, which dedupe relies on.
        val f = Frame(type, Frame.HOPS, room.channel, session, ++number, body)
        val wire = room.seal(f).bytes()
        for (link in links) link.send(wire)
    }

    private fun heard(bytes: ByteArray, n: Int, kind: Link.Kind, near: Int?) {
        val frame = Frame.parse(bytes, n) ?: return
        if (frame.session == session) return            // our own, looped back
        if (frame.channel != room.channel) return       // another room sharing the air
        val inner = room.unseal(frame) ?: return

        // Dedupe by (session, number): the set keeps insertion order, so past 4000 keys the oldest
        // goes first, and a frame seen 4000 distinct frames ago counts as fresh again.
        val fresh = synchronized(seen) {
            val key = "${inner.session}:${inner.number}"
            val added = seen.add(key)
            if (seen.size > 4000) seen.iterator().let { it.next(); it.remove() }
            added
        }
        // Hellos are noted before the fresh check, so a repeat over another link still refreshes
        // seen and adds that link's kind.
        if (inner.type == Frame.HELLO) note(inner.session, String(inner.body), kind, near) // hello
        if (!fresh) return

        // Relay what was heard off the air onto every non-internet link, one hop less.
        if (kind != Link.Kind.INTERNET && frame.hops > 0) {
            val wire = frame.with(frame.hops - 1).bytes()
            for (out in links.filter { it.kind != Link.Kind.INTERNET }) out.send(wire)
        }

        val mutedNow = synchronized(roster) { inner.session in muted }
        when (inner.type) {
            Frame.AUDIO -> { // voice
                val pcm = Voice.decode(inner.body) ?: return
                val heardFrom: Boolean
                synchronized(roster) {
                    // True only for the first voice frame after HOLD of silence, so changed()
                    // fires once per burst. A session with no entry counts as silent since time 0.
                    heardFrom = now() - (talkingAt[inner.session] ?: 0) >= HOLD
                    talkingAt[inner.session] = now()
                }
                // Voice from an unknown session adds a peer with an empty name. A later hello
                // fills the name, and an empty one never overwrites it.
                if (!synchronized(roster) { roster.containsKey(inner.session) }) note(inner.session, "", kind, near)
                if (!mutedNow) play(inner.session, inner.number, pcm, kind)
                if (heardFrom) changed()
            }
            Frame.OVER -> { // end of voice
                synchronized(roster) { talkingAt.remove(inner.session) }
                over(inner.session)
                changed()
            }
            Frame.BYE -> { // goodbye
                synchronized(roster) {
                    roster.remove(inner.session)
                    talkingAt.remove(inner.session)
                }
                changed()
            }
        }
    }

    private fun note(session: Long, name: String, kind: Link.Kind, near: Int?) {
        // Control characters are stripped and the name is cut to 24 characters, whatever the
        // sender capped it at.
        val clean = name.filterNot { it.isISOControl() }.trim().take(24)
        synchronized(roster) {
            val old = roster[session]
            // Past 200 peers newcomers are dropped, but known peers still refresh.
            if (old == null && roster.size >= 200) return // roster full: refuse newcomers rather than evict
            roster[session] = Peer(
                session = session,
                name = clean.ifEmpty { old?.name ?: "" },
                seen = now(),
                kinds = (old?.kinds ?: emptySet()) + kind,
                metres = if (kind == Link.Kind.INTERNET) near ?: old?.metres else old?.metres,
                muted = session in muted,
                talking = false // computed on read
            )
        }
        changed()
    }

    companion object {
        /** A peer unheard this long is gone. */
        const val GONE = 20_000L

        /** This much silence after a voice frame means the talker let go. */
        const val HOLD = 900L
    }
}
