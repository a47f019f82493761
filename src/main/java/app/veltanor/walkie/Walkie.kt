package app.veltanor.walkie

import android.content.Context
import android.content.Intent
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The process-wide owner of walkie: the [Radio], the [links] it talks over, the [Mic],
 * the [Speaker] and the foreground [WalkieService].
 */
object Walkie {
    private var radio: Radio? = null
    private var speaker: Speaker? = null
    private var mic: Mic? = null
    private var links: List<Link> = emptyList()
    private var ticker: Thread? = null

    /** The settings the radio was last started with. */
    internal var settings: Settings? = null

    /** True while a radio is running. */
    val on get() = radio != null

    /** Called on changes to the radio, from whatever thread made them. */
    private val listeners = CopyOnWriteArraySet<() -> Unit>()
    fun listen(l: () -> Unit) { listeners.add(l) }
    fun unlisten(l: () -> Unit) { listeners.remove(l) }
    internal fun tell() { for (l in listeners) l() }

    /**
     * Bring the radio up, or re-tune it if it is already on.
     *
     * Returns false when the invite can not be joined.
     */
    @Synchronized
    fun start(context: Context, s: Settings): Boolean {
        // Stopping first means a re-tune drops the old radio, mic, speaker and ticker before
        // anything new is built. If the join below fails, walkie is left off.
        stop(context)

        val app = context.applicationContext
        // A null code opens a new room. A code that Room.of rejects ends the start here with
        // false.
        val room = if (s.code == null) Room.open() else Room.of(s.code) ?: return false
        val speaker = Speaker(app)

        val carriers = buildList<Link> {
            // Below Android Q the bluetooth setting is ignored and only the other links are used.
            if (s.bluetooth && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(BleLink(app))
            if (s.wifi) add(WifiLink(app))
            // The relay link needs the radio's session, so it is filled in once the radio exists.
            if (s.relay != null && s.ticket != null) add(LateLink())
        }

        val r = Radio(
            room = room,
            name = s.name,
            links = carriers,
            play = { id, seq, pcm, via -> speaker.put(id, seq, pcm, via) },
            over = { speaker.over(it) },
            changed = { tell() },
        )
        // This is the same condition that added the LateLink, so it is the last carrier. It is
        // filled in before r.start() so that start reaches the NetLink.
        if (s.relay != null && s.ticket != null) {
            (carriers.last() as LateLink).made =
                NetLink(app, s.relay, s.ticket, room, r.session)
        }
        settings = s
        speaker.start()
        this.speaker = speaker
        this.links = carriers
        // The radio is set before the ticker starts, because the ticker loops only while radio is
        // this r.
        radio = r
        r.start()

        // Ticks the radio every few seconds until it is replaced or stopped.
        ticker = Thread({
            try {
                while (radio === r) {
                    Thread.sleep(3_000)
                    if (radio === r) r.tick()
                    // This runs once more after a replacement is seen, then the loop ends.
                    tell()
                }
            } catch (_: InterruptedException) {
            }
        }, "walkie-tick").apply { start() }

        val intent = Intent(app, WalkieService::class.java)
        // A plain start, so the service may stop without entering the foreground when it can claim
        // no type. A refused start (the app in the background) leaves the radio running without
        // the service.
        try {
            app.startService(intent)
        } catch (_: RuntimeException) {
        }
        tell()
        return true
    }

    /** Take the radio down. Does nothing while off. */
    @Synchronized
    fun stop(context: Context) {
        val r = radio ?: return
        // Release runs while radio is still set, so the running radio gets its release and the mic
        // stops.
        release()
        // Clearing radio before the interrupt lets the ticker's loop check end it even if it is
        // not sleeping.
        radio = null
        r.stop()
        ticker?.interrupt()
        speaker?.stop()
        speaker = null
        links = emptyList()
        context.applicationContext.stopService(Intent(context.applicationContext, WalkieService::class.java))
        tell()
    }

    /** The rider presses talk. Starts the mic if the radio takes the press. */
    @Synchronized
    fun press(): Boolean {
        val r = radio ?: return false
        // A press while the talk button still holds (a latched hold) keeps the one mic already open.
        if (mic != null) return true
        if (!r.press()) return false
        // The mic feeds the r pressed here, not whatever radio is current later.
        mic = Mic { r.voice(it) }.also { it.start() }
        return true
    }

    /** Let go. Stops the mic and releases the radio. */
    @Synchronized
    fun release() {
        mic?.stop()
        mic = null
        radio?.release()
    }

    /** Mutes or unmutes the peer with this hex session id. */
    fun mute(session: String, on: Boolean) {
        // The id is parsed as unsigned hex to match Long.toHexString, so "ffffffffffffffff" gives
        // -1. Non-hex text throws NumberFormatException.
        radio?.mute(java.lang.Long.parseUnsignedLong(session, 16), on)
    }

    /** True while the radio is up and a relay and a ticket are set. */
    val hasRelay get() = radio != null && settings?.relay != null && settings?.ticket != null

    /** Asks the relay via [Near.ask]; null while off or without a relay and a ticket. */
    fun near(show: Boolean, car: String): Near? {
        val r = radio ?: return null
        val s = settings ?: return null
        return Near.ask(
            s.relay ?: return null,
            s.ticket ?: return null,
            Integer.toHexString(r.room.channel),
            java.lang.Long.toHexString(r.session),
            show,
            car,
        )
    }

    /** What the speaker has played; 0 while off. */
    val played get() = speaker?.played ?: 0

    /** The whole radio as JSON. Ids are hex strings. */
    fun state(): String {
        val r = radio ?: return JSONObject().put("on", false).toString()
        val talker = r.someoneTalks()
        return JSONObject()
            .put("on", true)
            .put("session", java.lang.Long.toHexString(r.session))
            .put("channel", Integer.toHexString(r.room.channel))
            .put("code", r.room.code ?: JSONObject.NULL)
            .put("talking", r.talking)
            .put("talker", talker?.name?.ifEmpty { "…" } ?: JSONObject.NULL)
            .put("played", played)
            .put("links", JSONObject().also { all ->
                for (link in links) {
                    // Keys are lower-cased kind names. A second link of the same kind replaces the
                    // first entry.
                    all.put(link.kind.name.lowercase(), JSONObject()
                        .put("state", link.state).put("peers", link.peers)
                    )
                }
            })
            // "by" lists every link kind the peer was heard over.
            .put("peers", JSONArray(r.peers().map {
                JSONObject().put("id", java.lang.Long.toHexString(it.session)).put("name", it.name)
                    .put("metres", it.metres ?: JSONObject.NULL)
                    .put("muted", it.muted)
                    .put("talking", it.talking)
                    .put("by", JSONArray(it.kinds.map { k -> k.name.lowercase() }))
            })).toString()
    }

    /** Stands in for the relay link until [made] is set; until then it is off and drops frames. */
    private class LateLink : Link {
        /**
         * A start that arrives before this is set is dropped and not replayed later.
         */
        var made: Link? = null
        override val kind = Link.Kind.INTERNET
        override fun start(room: Room, session: Long, heard: (ByteArray, Int, Link.Kind, Int?) -> Unit) { made?.start(room, session, heard) }
        override fun stop() { made?.stop() }
        override fun send(frame: ByteArray) { made?.send(frame) }
        override val state get() = made?.state ?: "off"
        override val peers get() = made?.peers ?: 0
    }
}
