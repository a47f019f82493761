package app.veltanor.walkie

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** The Wi-Fi link: UDP broadcast on the local networks, plus unicast to peers
    heard recently. A multicast lock is held while it runs, and from Android 10
    a Wi-Fi Direct group is kept up as well. */
class WifiLink(private val context: Context) : Link {

    override val kind = Link.Kind.WIFI
    /**
     * Peers count only if heard in the last 20 s, though they stay in known for up to 60 s.
     */
    override val peers: Int get() {
        val now = System.currentTimeMillis()
        return known.values.count { now - it < 20_000 }
    }
    override val state: String get() = when {
        !on -> "off"
        peers > 0 -> "on"
        group?.allowed() == false -> "no_permission"
        // There are no broadcast addresses and no Wi-Fi Direct group to fall back on.
        places.isEmpty() && group?.supported != true -> "no_wifi"
        else -> "searching"
    }

    @Volatile private var on = false
    // Counts the starts, so the loops of an earlier run end once a later one has begun.
    @Volatile private var turn = 0
    private fun live(t: Int) = on && turn == t
    @Volatile private var socket: DatagramSocket? = null
    // Frames waiting to be sent; the oldest is dropped when it is full.
    private val out = LinkedBlockingQueue<ByteArray>(200)
    private var lock: WifiManager.MulticastLock? = null
    // Peers heard from, with the time they were last heard.
    private val known = ConcurrentHashMap<InetAddress, Long>()

    // Broadcast addresses of the local interfaces, refreshed by look().
    @Volatile private var places = listOf<InetAddress>()
    // Sockets bound to each Wi-Fi network.
    @Volatile private var bound = listOf<DatagramSocket>()
    /**
     * WifiP2pConfig.Builder, used by WifiGroup, exists only from Android 10 (Q).
     */
    private val group = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) WifiGroup(context) else null

    override fun start(room: Room, session: Long, heard: (ByteArray, Int, Link.Kind, Int?) -> Unit) {
        if (on) return
        on = true
        val t = ++turn
        // Not reference counted, so a single release() frees the lock.
        lock = (context.applicationContext
            .getSystemService(Context.WIFI_SERVICE) as? WifiManager)
            ?.createMulticastLock("veltanor-walkie")
            ?.apply { setReferenceCounted(false); acquire() }
        group?.start(room)
        Thread({ receive(heard, t) }, "walkie-wifi-in").start()
        Thread({ sendAll(t) }, "walkie-wifi-out").start()
    }

    override fun stop() {
        // The receive loop ends when closing the socket breaks its blocking receive. sendAll keeps
        // draining the queue.
        on = false
        // What this run opened is closed, so a start within the delay keeps its own; the group
        // stops at once, before such a start makes it again.
        val s = socket; val b = bound; val l = lock
        group?.stop()
        // Short delay before closing, so frames still queued can go out.
        Handler(Looper.getMainLooper()).postDelayed({
            s?.close()
            b.forEach { it.close() }
            try { l?.release() } catch (_: RuntimeException) {}
        }, 300)
    }

    override fun send(frame: ByteArray) {
        if (!on) return
        if (!out.offer(frame)) { out.poll(); out.offer(frame) }   // drop the oldest frame when full
    }

    private fun receive(heard: (ByteArray, Int, Link.Kind, Int?) -> Unit, t: Int) {
        // A datagram longer than 601 bytes is cut to 601.
        val buf = ByteArray(601)
        while (live(t)) {
            // On any socket error, including the close in stop(), wait 1.5 s and bind again while
            // still on.
            try {
                // reuseAddress lets a restart bind the port while the old socket is still closing.
                DatagramSocket(null).use { s ->
                    s.reuseAddress = true
                    s.broadcast = true
                    s.bind(InetSocketAddress(PORT))
                    socket = s
                    while (live(t)) {
                        val packet = DatagramPacket(buf, buf.size)
                        s.receive(packet)
                        if (Frame.parse(buf, packet.length) == null) continue
                        // Our own broadcasts come back to us too; they do not count as peers.
                        if (packet.address.hostAddress !in mine())
                            known[packet.address] = System.currentTimeMillis()
                        // The buffer is reused for the next packet, so the listener gets its own
                        // copy.
                        heard(buf.copyOf(packet.length), packet.length, kind, null)
                    }
                }
            } catch (_: IOException) { if (on) Thread.sleep(1500) }
        }
    }

    private fun sendAll(t: Int) {
        var lastLook = 0L
        // The 1 s poll timeout lets the loop see on turn false. After that it only finishes the
        // frames already queued.
        while (live(t) || out.isNotEmpty()) {
            val pkt = try { out.poll(1, TimeUnit.SECONDS) } catch (_: InterruptedException) { return }
            val now = System.currentTimeMillis()
            // Interfaces are rescanned at most every 4 s, and only from this loop while it runs.
            if (live(t) && now - lastLook > 4_000) { look(); lastLook = now }
            if (pkt != null) {
                // Forget peers not heard for a minute.
                known.entries.removeAll { now - it.value > 60_000 }
                // Audio frames (type in byte 3) go only to the known peers while there are 1 to 6
                // of them; everything else goes to the broadcast addresses and up to six peers.
                val targets = if (pkt.size > 3 && pkt[3].toInt() == Frame.AUDIO && known.size in 1..6) {
                    known.keys.toList()
                } else {
                    places + known.keys.take(6)
                }
                // Each target is sent from the main socket and from every network-bound socket, so
                // one frame can leave several times. A failed send is skipped.
                for (target in targets) for (s in (listOfNotNull(socket) + bound)) {
                    try { s.send(DatagramPacket(pkt, pkt.size, target, PORT)) }
                    catch (_: IOException) {
                    } catch (_: IllegalArgumentException) { }
                }
            } else if (!live(t)) break
        }
    }

    /** Our own addresses, so our own broadcasts are not counted as peers. */
    private fun mine(): Set<String> = try {
        // If this fails, the set is empty and our own packets count as peers.
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .flatMap { Collections.list(it.inetAddresses) }
            .mapNotNull { it.hostAddress }.toSet()
    } catch (_: Exception) { emptySet() }

    /** Finds the broadcast addresses of the local interfaces that are up, and
    opens a socket bound to each Wi-Fi network. Run again every few seconds to
    follow network changes. */
    private fun look() {
        places = try {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback && !it.isPointToPoint &&
                    // Cellular, tunnel and dummy interfaces are skipped.
                    SKIPPED_PREFIXES.none { p -> it.name.startsWith(p) } }
                .flatMap { it.interfaceAddresses }
                .mapNotNull { it.broadcast }
                .distinct()
        } catch (_: Exception) { emptyList() }

        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        if (cm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            val nets = try {
                @Suppress("DEPRECATION")
                cm.allNetworks.filter { n ->
                    cm.getNetworkCapabilities(n)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
                }
            } catch (_: Exception) { emptyList() }
            // New sockets are in place before the old ones are closed.
            val old = bound
            bound = nets.mapNotNull { n ->
                try {
                    // These sockets only send, from any local port. Replies still arrive on the
                    // socket bound to PORT.
                    DatagramSocket().apply {
                        try { broadcast = true; n.bindSocket(this) } catch (e: IOException) { close(); throw e }
                    }
                } catch (_: IOException) { null }
            }
            for (s in old) s.close()
        }
    }

    private companion object {
        /** Fixed UDP port of the Wi-Fi link. */
        const val PORT = 47474
        /**
         * Matched as name prefixes, so rmnet0 and rmnet_data1 are both left out.
         */
        val SKIPPED_PREFIXES = listOf("rmnet", "ccmni", "tun", "dummy", "ppp", "pdp")
    }
}
