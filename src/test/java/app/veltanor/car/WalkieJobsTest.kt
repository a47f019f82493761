/*
 * Drives the walkie end to end through MainActivity under Robolectric, against the stub backend
 * that TestServer starts, with RelayPeer acting as a second signed-in client on the relay.
 * RelayPeer registers its own account and gets a walkie ticket. It opens a long-lived stream whose
 * length-prefixed records a daemon thread unseals into a queue, and it posts sealed frames in the
 * same length-prefixed layout. Before each test the rules run in order: UseServer points the app
 * at the stub, then the watcher marks setup done, registers an account unless the method name says
 * guest, and saves a vehicle, and only then does the activity open. Most tests go on air through
 * goOnAir and then join a peer through peer(), which waits until the relay counts the app; off()
 * stops the walkie and clears the fake microphone afterwards.
 */
package app.veltanor.car

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import app.veltanor.car.core.Vehicle
import app.veltanor.car.data.Repo
import app.veltanor.car.data.Store
import app.veltanor.car.data.UrlConnectionTransport
import app.veltanor.walkie.Frame
import app.veltanor.walkie.Near
import app.veltanor.walkie.Room
import app.veltanor.walkie.Voice
import app.veltanor.walkie.Walkie
import app.veltanor.walkie.WalkieService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TestWatcher
import org.junit.runner.Description
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.DataInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/** A 440 Hz tone at 8 kHz, 40 ms a frame, continuing from sample [from]. */
private fun tone(from: Int) = ShortArray(320) { i -> (8000 * sin(2 * PI * 440 * (from + i) / 8000)).toInt().toShort() }

/** A second client on the relay, another signed-in user, speaking the app's frame format. */
internal class RelayPeer(val room: Room, private val at: String) : AutoCloseable {
    /**
     * Sent in hex as X-Walkie-Session and stamped on every frame this peer seals.
     */
    val session = Frame.newSession()
    /**
     * frame() pre-increments this, so the first frame carries 1, the next 2, and so on.
     */
    private var number = 0
    private val relay: String
    private val ticket: String
    /** Frames the relay forwarded to us, unsealed, with their distance byte. */
    val heard = LinkedBlockingQueue<Pair<Int, Frame>>()
    /**
     * The peer count from the stream's zero-length records; it stays -1 until the first one
     * arrives, and it is volatile because the reader thread writes it while tests poll it.
     */
    @Volatile var peers = -1
    /**
     * Kept so close() can disconnect it; the reader thread's read then fails, and its runCatching
     * swallows that.
     */
    private var stream: HttpURLConnection? = null

    init {
        // A Repo of its own on a fresh temp directory, so the peer's account and ticket stay apart
        // from the app under test.
        val repo = Repo(Store(Files.createTempDirectory("peer").toFile(), TestServer.url), UrlConnectionTransport(null),
            "0.1.4", 1, systemLanguageTags = { listOf("en") })
        // A random address, so each peer is a new account on the stub.
        repo.register("peer${UUID.randomUUID()}@test.example", "password1", null)
        // The pair is the relay base URL and a bearer ticket; the !! fails construction if the
        // account gets none.
        val (r, t) = repo.walkieTicket()!!
        relay = r; ticket = t
    }

    /**
     * Builds a request but does not send it; because the map on the right of + wins, entries in
     * more override defaults of the same name.
     */
    private fun call(path: String, method: String, more: Map<String, String> = emptyMap()) =
        (URL("$relay/walkie/$path").openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Channel and session go in hex; at is the peer's position as "lat,lon".
            for ((k, v) in mapOf("Authorization" to "Bearer $ticket", "X-Walkie-Channel" to Integer.toHexString(room.channel),
                "X-Walkie-Session" to java.lang.Long.toHexString(session), "X-Walkie-At" to at) + more) setRequestProperty(k, v)
        }

    /**
     * Returns this so that calls can chain, as peer() does.
     */
    fun open() = apply {
        // If the stream stays silent for longer than 30 s, the read times out and the reader
        // thread ends.
        val c = call("stream", "GET").apply { readTimeout = 30_000 }
        // Reading responseCode sends the request, so a refused stream fails here instead of
        // leaving the reader blocked.
        assertEquals(200, c.responseCode)
        stream = c
        // A daemon thread, so a reader still blocked on the stream does not keep the JVM alive.
        thread(isDaemon = true) {
            // Any read failure, whether end of stream or a disconnect, ends the loop quietly.
            runCatching {
                DataInputStream(c.inputStream).use { din ->
                    while (true) {
                        // Each record is a two-byte big-endian length, one byte x, then len bytes
                        // of frame; on frames, x is the distance in tens of metres (the setup test
                        // expects 11 for 111 m).
                        val len = din.readUnsignedShort()
                        val x = din.readUnsignedByte()
                        // A zero-length record carries the peer count in x; for example, the
                        // header bytes 00 00 01 set peers to 1.
                        if (len == 0) { peers = x; continue }
                        val b = ByteArray(len).also { din.readFully(it) }
                        // Frames that fail to parse or unseal are dropped; only frames that pass
                        // both are queued, paired with their distance byte.
                        Frame.parse(b)?.let { room.unseal(it) }?.let { heard.put(x to it) }
                    }
                }
            }
        }
    }

    /**
     * Seals a frame with the room, using this peer's channel, session and next number, and returns
     * its bytes.
     */
    fun frame(type: Int, body: ByteArray = ByteArray(0)) = room.seal(Frame(type, 3, room.channel, session, ++number, body)).bytes()

    fun post(vararg frames: ByteArray) {
        // Puts each frame's size in two big-endian bytes before the frame, matching the stream's
        // layout; a 300-byte frame, for example, gets the prefix 01 2C, so only sizes up to 65535
        // fit.
        val body = frames.flatMap { f -> listOf((f.size shr 8).toByte(), f.size.toByte()) + f.toList() }.toByteArray()
        val c = call("send", "POST", mapOf("Content-Type" to "application/octet-stream")).apply { doOutput = true }
        c.outputStream.use { it.write(body) }
        // Any 2xx status is accepted.
        assertTrue(c.responseCode in 200..299)
        c.disconnect()
    }

    /** Speaks for [ms] milliseconds in posts of four frames, as the app batches them, then lets go. */
    fun speak(ms: Long) = thread {
        // One encoder and one running sample index serve the whole utterance, so the tone
        // continues across frames.
        val enc = Voice.Encoder()
        var t = 0
        // Each post covers 160 ms as four 40 ms frames; speak(2_400) sends 15 posts, or 60 audio
        // frames, and any ms below 160 sends only OVER.
        repeat((ms / 160).toInt()) {
            // The also advances t by 320 after each frame's samples are taken, so the next frame
            // starts where this one ended.
            post(*Array(4) { frame(Frame.AUDIO, enc.block(tone(t).also { t += 320 })) })
            // Sleeping for a post's own length keeps the audio at real-time pace.
            Thread.sleep(160)
        }
        post(frame(Frame.OVER))
    }

    /**
     * Asks the relay for its nearby list, sending show as "1" or "0" and the car encoded by
     * Near.carHeader, and parses the reply as JSON.
     */
    fun near(show: Boolean, car: String): JSONObject = JSONObject(call("near", "GET",
        mapOf("X-Walkie-Show" to if (show) "1" else "0", "X-Walkie-Car" to Near.carHeader(car)))
        .inputStream.use { it.readBytes().decodeToString() })

    /** The next forwarded frame of [type], skipping others. */
    fun next(type: Int, within: Long = 15_000): Pair<Int, Frame> {
        // One deadline covers all skipped frames, so the whole call waits at most within.
        val end = System.currentTimeMillis() + within
        while (true) {
            // Once the remaining time is zero or negative, poll returns at once, and a null result
            // ends the wait with an error.
            val f = heard.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS) ?: error("no frame of type $type")
            if (f.second.type == type) return f
        }
    }

    /**
     * Does nothing if open() was never called.
     */
    override fun close() { stream?.disconnect() }
}

/** The walkie's jobs through MainActivity against stubs/server.py, with a second client on the relay. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp-land")
class WalkieJobsTest {
    /**
     * A getter, so each access fetches the current test's Application.
     */
    private val app get() = ApplicationProvider.getApplicationContext<VeltaNorApp>()
    private val here = 52.52 to 13.405
    /**
     * Sent to the relay as the peer's X-Walkie-At header.
     */
    private val there = "52.52100,13.40500" // 111 m north

    @get:Rule(order = 0) val server = UseServer()
    /**
     * Runs after UseServer and before the activity rule, so MainActivity opens with setup done and
     * a saved vehicle.
     */
    @get:Rule(order = 1) val account = object : TestWatcher() {
        override fun starting(d: Description) {
            app.repo.updatePrefs { it.copy(setupDone = true) }
            // Tests whose method name contains "guest", in any case, stay signed out;
            // aGuestGoesOnAir… is one of them.
            if (!d.methodName.contains("guest", ignoreCase = true)) app.repo.register("w${UUID.randomUUID()}@test.example", "password1", null)
            app.repo.saveVehicle(Vehicle(UUID.randomUUID().toString(), "v_aldra_16_2019", null, "Mine", null, 1200.0, null, "IQ", null, null, null))
        }
    }
    @get:Rule(order = 2) val rule = createAndroidComposeRule<MainActivity>()

    /**
     * goOnAir grants all of these beforehand, and the setup test checks that the activity asks for
     * at least all of them.
     */
    private val every = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.NEARBY_WIFI_DEVICES,
        Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    /**
     * Walkie is stopped through static calls and the fake microphone source is cleared, so neither
     * carries over into the next test.
     */
    @After fun off() {
        Walkie.stop(app)
        ShadowAudioRecord.clearSource()
    }

    /**
     * Formats a string resource with the given arguments.
     */
    private fun s(id: Int, vararg a: Any) = app.getString(id, *a)
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /** Waits for [what], letting the main looper run what other threads posted to it. */
    private fun until(within: Long = 15_000, what: () -> Boolean) {
        // Each pass runs waitForIdle, checks the condition, then sleeps 50 ms, so the condition is
        // always tested at least once before a timeout can fail.
        val end = System.currentTimeMillis() + within
        while (true) {
            rule.waitForIdle()
            if (what()) return
            // On a timeout, the failure message carries the walkie's state and the screen's texts.
            check(System.currentTimeMillis() < end) { "timed out: " + Walkie.state() + texts() }
            Thread.sleep(50)
        }
    }
    /**
     * Collects every text on screen from the unmerged tree, flattening nodes that hold several
     * texts.
     */
    private fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }
    /**
     * Matches substrings, so a text found inside a longer line still counts.
     */
    private fun shows(text: String) = until { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Parses a fresh snapshot on each call.
     */
    private fun state() = JSONObject(Walkie.state())

    private fun openWalkie() {
        // Waits for the first sync against the stub to finish, as Start does.
        until(20_000) { !rule.activity.vm.syncing && rule.activity.vm.online != null }
        // Scrolls first, because the tile may lie outside the visible area.
        rule.onNodeWithText(s(R.string.wk_title)).performScrollTo().performClick() // the Home tile
        // The Start text shows that the walkie setup screen is open.
        shows(s(R.string.wk_start))
    }

    /** A GPS fix, as the location service would deliver it. */
    private fun fix() {
        val lm = app.getSystemService(LocationManager::class.java)
        // Robolectric delivers this location to the LocationManager's listeners, stamped with the
        // current time.
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = here.first; longitude = here.second; time = System.currentTimeMillis()
        })
    }

    /** Name, room, permissions granted beforehand, Start, and a fix; [ask] answers the show-my-car question. */
    private fun goOnAir(name: String, code: String?, ask: Int? = R.string.wk_show_no) {
        openWalkie()
        // Granted before Start is pressed; the setup test covers the request path instead.
        shadowOf(app).grantPermissions(*every)
        // The first text field holds the name; the second appears only after the room option is
        // chosen.
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement(name)
        if (code != null) {
            click(s(R.string.wk_room))
            rule.onAllNodes(hasSetTextAction())[1].performTextReplacement(code)
        }
        click(s(R.string.wk_start))
        // The fix is given only once the walkie is on.
        until(10_000) { Walkie.on }
        fix()
        // With ask null, the show-my-car question is left open; the radar test answers it itself.
        if (ask != null) { shows(s(R.string.wk_show_ask)); click(s(ask)) }
    }

    /** A second client in [code]'s room, once the app's stream is on the relay with it. */
    private fun peer(code: String) = RelayPeer(Room.of(code)!!, there).open().also { p ->
        until(15_000) { p.peers == 1 }
    }

    @Test fun setUpAsksItsPermissionsAndGoesOnAirInANewRoom() {
        openWalkie()
        rule.onAllNodes(hasSetTextAction())[0].performTextReplacement("Ana")
        click(s(R.string.wk_room))
        // Start stays disabled while the room has no code.
        rule.onNodeWithText(s(R.string.wk_start)).assertIsNotEnabled()
        click(s(R.string.wk_new))
        // Reads the code that New filled into the second field.
        val code = rule.onAllNodes(hasSetTextAction())[1].fetchSemanticsNode().config[SemanticsProperties.EditableText].text
        // The code itself serves as the failure message.
        assertTrue(code, code.length == 8 && code.all { it in Room.ALPHABET })
        click(s(R.string.wk_start))

        // The radio permissions are asked for; granted, the walkie goes on air.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        // containsAll lets the activity request extra permissions without failing the test.
        assertTrue(asked.requestedPermissions.toSet().containsAll(every.toList()))
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        // Robolectric records the request but does not answer it, so the granted result is
        // delivered to the activity by hand.
        rule.runOnUiThread {
            rule.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        }
        until(10_000) { Walkie.on }
        fix()
        assertEquals(code, state().getString("code"))
        assertEquals("Ana", rule.activity.vm.walkieName)
        // The code is shown in groups of four, so "ABCD2345" appears as "ABCD-2345".
        shows(code.take(4) + "-" + code.drop(4))

        // On the relay: the second client in the same room counts the app and hears its hello.
        peer(code).use { peer ->
            val (tens, hello) = peer.next(Frame.HELLO)
            assertEquals("Ana", String(hello.body))
            assertEquals(11, tens) // 111 m apart, in tens of metres
            // The number in parentheses is the relay's count of peers.
            shows(s(R.string.wk_net) + ": " + s(R.string.wk_st_on) + " (1)")
        }
    }

    @Test fun aGuestGoesOnAirWithoutTheInternetLinkAndIsToldSo() {
        goOnAir("Guest", null, ask = null)
        assertTrue(state().isNull("code")) // the open channel
        // No internet link is listed for a signed-out user.
        assertFalse(state().getJSONObject("links").has("internet"))
        shows(s(R.string.wk_net) + ": " + s(R.string.wk_st_account))
        shows(s(R.string.wk_open))
    }

    @Test fun talkSendsTheMicThroughTheRelayAndAPeersVoiceIsPlayed() {
        // The microphone gives a tone at its real pace.
        var t = 0
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(a: ShortArray, off: Int, n: Int, blocking: Boolean): Int {
                // Sleeps 40 ms per 320 samples, so a read of 160 samples takes 20 ms, matching a
                // microphone's real pace.
                Thread.sleep(40L * n / 320)
                // t advances by n, so successive reads continue the wave.
                tone(t).copyInto(a, off, 0, n); t += n
                return n
            }
        })
        goOnAir("Ana", "HJKM2345")
        peer("HJKM2345").use { peer ->
            // Hold: frames of the tone reach the peer; let go: OVER.
            rule.onNodeWithText(s(R.string.wk_hold)).performTouchInput { down(center) }
            shows(s(R.string.wk_talking))
            val pcm = Voice.decode(peer.next(Frame.AUDIO).second.body)!!
            // The tone's amplitude is 8000, so a decoded peak above 4000 shows that real audio
            // came through rather than silence.
            assertTrue(pcm.maxOf { abs(it.toInt()) } > 4000)
            rule.onNodeWithText(s(R.string.wk_talking)).performTouchInput { up() }
            peer.next(Frame.OVER)
            shows(s(R.string.wk_hold))

            // Latch: sliding up off the button before lifting keeps talking; the next tap lets go.
            rule.onNodeWithText(s(R.string.wk_hold)).performTouchInput { down(center); moveTo(Offset(centerX, -400f)); up() }
            shows(s(R.string.wk_talking))
            peer.next(Frame.AUDIO)
            // After 300 ms with no touch, the latch must still be talking.
            Thread.sleep(300); rule.waitForIdle()
            assertTrue(state().getBoolean("talking"))
            rule.onNodeWithText(s(R.string.wk_talking)).performTouchInput { down(center); up() }
            peer.next(Frame.OVER)
            shows(s(R.string.wk_hold))

            // Hear: the peer's hello and voice; the talker shows and the speaker plays.
            peer.post(peer.frame(Frame.HELLO, "Bea".toByteArray()))
            // speak returns its thread, which is joined once playback has been checked.
            val speaking = peer.speak(2_400)
            shows(s(R.string.wk_other, "Bea"))
            // played is a count from the walkie's state; more than 10 shows that the peer's voice
            // reached the speaker.
            until(10_000) { state().getInt("played") > 10 }
            speaking.join()
            shows(s(R.string.wk_hold))
        }
    }

    @Test fun theRosterShowsPeersDistancesLinksAndMutesOne() {
        goOnAir("Ana", "NPQR6789")
        peer("NPQR6789").use { peer ->
            peer.post(peer.frame(Frame.HELLO, "Bea".toByteArray()))
            shows(s(R.string.wk_near, 1))
            shows("Bea")
            shows(s(R.string.wk_metres, 110)) // the relay's distance byte, in tens of metres
            shows(s(R.string.wk_net) + ": " + s(R.string.wk_st_on) + " (1)")
            // Bluetooth and Wi-Fi report their own states (here: no BLE on the host, Wi-Fi per its interfaces).
            assertTrue(texts().any { it.startsWith(s(R.string.wk_bt) + ": ") } && texts().any { it.startsWith(s(R.string.wk_wifi) + ": ") })

            rule.onNodeWithText(s(R.string.wk_mute)).performScrollTo().performClick()
            shows(s(R.string.wk_unmute))
            // The peer is the only one in the roster, so it sits at index 0.
            assertTrue(state().getJSONArray("peers").getJSONObject(0).getBoolean("muted"))
            val played = state().getInt("played")
            // 1 600 ms is 10 posts of audio, all of which the muted peer should be denied.
            peer.speak(1_600).join()
            rule.waitForIdle()
            // played must not change while the peer is muted.
            assertEquals(played, state().getInt("played"))
            rule.onAllNodesWithText(s(R.string.wk_other, "Bea")).assertCountEquals(0)

            click(s(R.string.wk_unmute))
            // Not joined; shows() waits until the talker appears.
            peer.speak(2_400)
            shows(s(R.string.wk_other, "Bea"))
        }
    }

    @Test fun theRadarAsksConsentThenShowsTheNearbyCarAndSelectsIt() {
        goOnAir("Ana", "STUV2345", ask = null)
        peer("STUV2345").use { peer ->
            assertEquals(0, peer.near(true, "Red Van").getJSONArray("near").length())
            // Asked once, naming the car it would show: "no" keeps the map's positions hidden.
            shows(s(R.string.wk_show_ask))
            // The car the app would show, as named in the question.
            val car = rule.activity.vm.walkieCar
            assertTrue(car.isNotEmpty())
            shows(s(R.string.wk_my_car, car))
            click(s(R.string.wk_show_no))
            shows(s(R.string.wk_map_hidden, 1))
            // The chip shows the car: the peer is on the radar, 111 m north; the peer sees the app.
            click(s(R.string.wk_show_on))
            // The radar's label says 111 m, while the roster shows 110 m from the relay's distance
            // byte.
            val desc = "Red Van, " + s(R.string.wk_metres, 111)
            until(15_000) { rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.ContentDescription, listOf(desc))).fetchSemanticsNodes().isNotEmpty() }
            val me = peer.near(true, "Red Van").getJSONArray("near").getJSONObject(0)
            // The relay lists the app under its walkie session id.
            assertEquals(state().getString("session"), me.getString("id"))
            assertEquals(180, me.getInt("b"))
            assertEquals(car, me.getString("car"))
            // Selecting a car, and tapping it again to let go.
            rule.onNodeWithContentDescription(desc).performClick()
            // A first tap selects the car and a second tap clears the selection.
            rule.onNodeWithContentDescription(desc).assert(SemanticsMatcher.expectValue(SemanticsProperties.Selected, true))
            rule.onNodeWithContentDescription(desc).performClick()
            rule.onNodeWithContentDescription(desc).assert(SemanticsMatcher.expectValue(SemanticsProperties.Selected, false))
        }
    }

    @Test fun stopFromTheScreenTheNotificationAndTheControlDocument() {
        goOnAir("Ana", "WXYZ2345")
        peer("WXYZ2345").use { peer ->
            // The screen's Stop: off the air, a goodbye to the peer, the setup again.
            click(s(R.string.wk_stop))
            // Stopping sends BYE to the room before the app goes off air.
            peer.next(Frame.BYE)
            assertFalse(Walkie.on)
            shows(s(R.string.wk_start))
            // The relay's count drops to 0 once the app's stream has left.
            until(10_000) { peer.peers == 0 }

            // On air again: the foreground notice, and its Stop action.
            click(s(R.string.wk_start))
            until(10_000) { Walkie.on }
            // Robolectric only records started services, so WalkieService is built and started by
            // hand from the recorded intent.
            val started = shadowOf(app).nextStartedService
            assertEquals(WalkieService::class.java.name, started.component!!.className)
            val service = Robolectric.buildService(WalkieService::class.java, started).create().startCommand(0, 1).get()
            val notice = shadowOf(service).lastForegroundNotification
            assertNotNull(notice)
            // "android.title" is the notification's title extra.
            assertEquals(s(R.string.wk_title), notice.extras.getString("android.title"))
            val stop = notice.actions.single()
            assertEquals(s(R.string.wk_stop), stop.title)
            // The Stop action's saved intent is run through a second service instance, as tapping
            // the action would.
            Robolectric.buildService(WalkieService::class.java, shadowOf(stop.actionIntent).savedIntent).create().startCommand(0, 2)
            assertFalse(Walkie.on)
            shows(s(R.string.wk_start))

            // On air again, then the control document switches the walkie off: a sync stops it.
            click(s(R.string.wk_start))
            until(10_000) { Walkie.on }
            // The current control document is saved, and the finally restores it even if the test
            // fails, so later tests see the stub as before.
            val before = URL(TestServer.url + "/api/v1/diagnostics/guide").readText()
            try {
                control("""{"off":["walkie"]}""")
                // Refreshing triggers a sync, and that sync reads the control document.
                rule.onNodeWithContentDescription(s(R.string.action_refresh)).performClick()
                until(15_000) { !Walkie.on }
                until(5_000) { rule.activity.vm.overlay == null }
            } finally {
                control(before)
            }
        }
    }

    /**
     * Sends the body with PUT to the stub's control endpoint and asserts that the first element of
     * the result equals 200.
     */
    private fun control(body: String) = assertEquals(200, Jobs.http("PUT", "/admin/control", body).first)
}
